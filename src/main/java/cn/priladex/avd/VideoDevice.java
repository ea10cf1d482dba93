/*
 * Adds a level, a description and a width by height in pixels to Device, all fixed at
 * construction; only the publish options change later, through setPublishedQualities, and toString
 * appends everything, printing null for options not yet set.
 */
package cn.priladex.avd;

/**
 * A camera or a screen. The published qualities are read by native code when the device is
 * previewed or published.
 */
public class VideoDevice extends Device {
	private int level;
	private String description;
	private int width;
	private int height;
	private PublishVideoOptions publishedQualities;

	public VideoDevice(String id, String name, int level, String description, DeviceStatus status, int width, int height) {
		super(id, name, status);
		this.level = level;
		this.description = description;
		this.width = width;
		this.height = height;
	}

	public void setPublishedQualities(PublishVideoOptions options) {
		this.publishedQualities = options;
	}

	public String toString() {
		return super.toString() + ",level=" + level + ",description=" + description + ",size=" + width + "x" + height + ",qualities=" + publishedQualities;
	}
}
