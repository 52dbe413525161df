package de.lanrito.android.business.xml;

import java.util.List;

/**
 * Image folder of the branding images: name and images.
 */
public class XmlImageFolder {
	private String name;
	private List<XmlImage> images;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<XmlImage> getImages() {
		return images;
	}
	/**
	 * The list is kept as passed, so later changes to it also show through getImages.
	 */
	public void setImages(List<XmlImage> images) {
		this.images = images;
	}
}
