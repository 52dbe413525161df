/*
 * Holds a list of image folders plus a timestamp, a base string and a login scheme number, and
 * looks up image file names by folder and name. The get method searches the stored folders and
 * each folder's images for a plain or nine-patch PNG file name, using only data that was set
 * through the setters.
 */
package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

public class XmlAndroidImages {
	private List<XmlImageFolder> folders;
	private Date timestamp;
	private String base;
	private int loginScheme;

	public List<XmlImageFolder> getFolders() {
		return folders;
	}
	public void setFolders(List<XmlImageFolder> folders) {
		this.folders = folders;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
	public int getLoginScheme() {
		return loginScheme;
	}
	public void setLoginScheme(int loginScheme) {
		this.loginScheme = loginScheme;
	}
	
	/**
	 * Tries each image against imageName + ".png" first and then against imageName + ".9.png", so
	 * the first image in list order that matches either name wins. For example, with imageName
	 * "icon" and images ["icon.9.png", "icon.png"], the result is "icon.9.png". Returns null when
	 * folders is null or empty, when no folder has the name, or when nothing matches.
	 */
	public String get(final String folderName, final String imageName) {
		String result = null;
		if(folders != null && folders.size() > 0) {
			final String filename1 = imageName + ".png";
			final String filename2 = imageName + ".9.png";
			for(final XmlImageFolder folder : folders) {
				if(folder.getName().equals(folderName)) {
					final List<XmlImage> images = folder.getImages();
					if(images != null && images.size() > 0) {
						for(final XmlImage im : images) {
							if(im.getName().equals(filename1)) { 
								result = filename1; break; 
							}
							if(im.getName().equals(filename2)) { 
								result = filename2; break; 
							}
						}
						// Stops the outer loop after a hit, so later folders with the same name
						// are not searched; if there is no hit, the search goes on to them.
						if(result != null) break;
					}					
				}
			}
		}
		return result;
	}	
}
