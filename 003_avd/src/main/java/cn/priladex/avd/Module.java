package cn.priladex.avd;

public class Module {
	private static final String TAG = "Module";

	protected enum Type {
		usermanager, chat, audio, video, screen,localrecord
	};

	private Type type;
	private Room room;
	protected long nativeobj;

	protected Module(Room room, Type type ,long nativemodule) {
		this.type = type;
		this.room = room;
		this.nativeobj = nativemodule;
	}

	protected Type getType() {
		return type;
	}

	/**
	 * Registers the new module with the room. An unhandled type returns null and registers
	 * nothing.
	 */
	protected static Module createModule(Room room, Type type) {
		Module module = null;
		switch (type) {
		case usermanager:
			module = new MUserManager(room);
			break;
		case chat:
			module = new MChat(room);
			break;
		case audio:
			module = new MAudio(room);
			break;
		case video:
			module = new MVideo(room);
			break;
		case screen:
			module = new MScreen(room);
			break;
		case localrecord:
			module = new MLocalRecord(room);
			break;
		default:
			break;
		}

		if (null != module) {
			room.addModule(module);
		}

		return module;
	}

	protected void dispose() {
	}

	public Room getRoom() {
		return room;
	}

	public MUserManager getUserManager() {
		return (MUserManager) room.getModule(Type.usermanager);
	}

	// 用于普通用户，userid_openid
	public String getOwnerId(String uniqueid) {
		if (null == uniqueid) {
			return null;
		}

		// The last underscore splits the owner: "u1_abc" gives "u1", "a_b_c" gives "a_b", a string
		// with no underscore gives null, and "_x" gives "".
		int index = uniqueid.lastIndexOf('_');
		if (index < 0 || index >= uniqueid.length()) {
			return null;
		}
		
		return uniqueid.substring(0, index);
	}

	// 设备名，或则普通用户是userid_openid
	public String getOwnerName(String uniqueid) {
		return getUserName(getOwnerId(uniqueid));
	}

	// 用户名
	public String getUserName(String owner_id) {
		User user = getUserManager().getUser(owner_id);
		if (null == user) {
			return null;
		}

		return user.getUserName();
	}

	// 用于普通用户，userid_openid
	public boolean isSelfUser(String owner_id) {
		if (null == owner_id) {
			return false;
		}

		// Case-insensitive comparison, so ids differing only in letter case count as the same
		// user.
		return owner_id.equalsIgnoreCase(getUserManager().getSelfUserId());
	}

	// 用于普通用户，userid_openid
	public boolean isSelfDevice(String uniqueid) {
		if (null == uniqueid) {
			return false;
		}

		return isSelfUser(getOwnerId(uniqueid));
	}
}
