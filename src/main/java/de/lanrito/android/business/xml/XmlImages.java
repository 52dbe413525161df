/*
 * Wraps one XmlAndroidImages; the accessors are named getImageList/setImageList, not after the
 * field android.
 */
package de.lanrito.android.business.xml;

public class XmlImages {
	private XmlAndroidImages android;

	public XmlAndroidImages getImageList() {
		return android;
	}

	public void setImageList(XmlAndroidImages android) {
		this.android = android;
	}
}
