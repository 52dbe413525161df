package de.lanrito.android.business.xml;

/**
 * One branding image, known by its file name.
 */
public class XmlImage {
	/**
	 * name is the image's file name; it stays null until setName runs.
	 */
	private String name;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
