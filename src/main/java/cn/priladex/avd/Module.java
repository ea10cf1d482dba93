package cn.priladex.avd;

/**
 * 非c++对象管理类。添加到房间中统一管理 
 * 不为公开接口，供内部使用
 */
public class Module {
	/**
	 * 模块类型。
	 */
	protected enum Type {
		usermanager,
		chat,
		audio,
		video,
		screen,
	};
	
	private static final String TAG = "Module";
	private Module.Type type;
	private Room room;
	protected long nativeobj;
	protected Type getType(){
		return type;
	}
	
	/**
	 * 建立模块对象，并添加到指定的房间中。 
	 * 
	 * @param room 房间
	 * @param moduleType 
	 * @return Module 不为空，表示建立成功。
	 */
	protected static Module createModule(Room room, Type moduleType) {
		// The module is added to the room only when it was constructed. For an unmatched type the
		// method returns null and the room is left unchanged.
		Module ret = null;
		switch(moduleType)
		{
		case usermanager:
			ret = new MUserManager(room);
			break;
		case chat:
			ret = new MChat(room);
			break;
		case audio:
			ret = new MAudio(room);
			break;
		case video:
			ret = new MVideo(room);
			break;
		case screen:
			ret = new MScreen(room);
			break;
		default:
			break;
		}
		if (null != ret)
			room.addModule(ret);
		return ret;
	}
	
	protected Module(Room room, Type moduleType, long obj) {
		this.type = moduleType;
		this.room = room;
		this.nativeobj = obj;
	}
	
	protected void dispose() {
	}
	/**
	 * 获取所属房间
	 * 
	 * @return Room 可能为空，使用需判空
	 */
	public Room getRoom() {
		return room;
	}
	
	/**
	 * 获取成员管理对象实例
	 * 
	 * @return MUserManager 成员管理对象实例
	 */
	public MUserManager getUserManager() {
		return (MUserManager) room.getModule(Type.usermanager);
	}
	
	/**
	 * 由设备id获取所属用户id
	 * 有效返回用户的userid,无效返回null
	 * @param deviceId 
	 * @return
	 */
	public String getOwnerId(String deviceId) {
		if( null == deviceId)
			return null;
		// The split is on the last underscore. For example, "a_b_2" gives "a_b", while "x" gives
		// null.
		int pos = deviceId.lastIndexOf('_');
		if (pos < 0 || pos >= deviceId.length()) {
			return null;
		}
		return deviceId.substring(0, pos);
	}
	
	/**
	 * 由设备id获取所属用户名
	 * 有效返回用户的userName,无效返回null
	 * @param deviceId
	 * @return
	 */
	public String getOwnerName(String deviceId) {
		// When the id has no underscore, getUser receives null.
		User user = getUserManager().getUser(getOwnerId(deviceId));
		return (null == user) ? null : user.getUserName();
	}

	// 用户名
	public String getUserName(String owner_id) {
		User user = getUserManager().getUser(owner_id);
		if (null == user) {
			return null;
		}

		return user.getUserName();
	}

	/**
	 * 是否为用户自己
	 * @param userId
	 * @return
	 */
	public boolean isSelfUser(String userId) {
		if(null==userId){
			return false;
		}
		// User ids are compared case-insensitively, here and in isSelfDevice below.
		return userId.equalsIgnoreCase(this.getUserManager().getSelfUserId());
	}
	
	/**
	 * 是否为用户自己的设备
	 * @param deviceId 设备id
	 * @return
	 */
	public boolean isSelfDevice(String deviceId) {
		if(null==deviceId){
			return false;
		}
		// The owner is the id before the last underscore, so self "u1" does not claim "u10_cam".
		return isSelfUser(getOwnerId(deviceId));
	}
}
