/*
 * Holds a device's id, name and status, set by the constructor; only the id can change afterwards,
 * through setId, and toString prints all three for logs.
 */
package cn.priladex.avd;

/**
 * A device of a room: camera, microphone or screen.
 */
public class Device {
	/**
	 * The ordinal crosses handlers and native code, so the order is fixed. A device is open from
	 * published on.
	 */
	public enum DeviceStatus {
		uninit, ready, published, muted,
	}

	private String id;
	private String name;
	private DeviceStatus status;

	public Device(String id, String name, DeviceStatus status) {
		this.id = id;
		this.name = name;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toString() {
		return "id=" + id + ",name=" + name + ",status=" + status;
	}
}
