/*
 * Keeps four values fixed at construction, with no setters: only id and name have getters, while
 * host id and status appear only through toString, which prints all four after a RoomInfo: prefix.
 */
package cn.priladex.avd;

/**
 * A room's description, as scheduled, found and got through AVDEngine.
 */
public class RoomInfo {
	/**
	 * The ordinal is what native code receives and returns, so the order is fixed.
	 */
	public enum RoomStatus {
		normal, locked, closed,
	}

	private String roomId;
	private String roomName;
	private String hostId;
	private RoomStatus status;

	public RoomInfo(String roomId, String roomName, String hostId, RoomStatus status) {
		this.roomId = roomId;
		this.roomName = roomName;
		this.hostId = hostId;
		this.status = status;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public String toString() {
		return "RoomInfo:id=" + roomId + ",name=" + roomName + ",host=" + hostId + ",status=" + status;
	}
}
