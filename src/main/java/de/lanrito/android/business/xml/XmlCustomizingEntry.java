package de.lanrito.android.business.xml;

/**
 * One customizing item of the info response: key and value, fixed at construction.
 */
public class XmlCustomizingEntry {
	/**
	 * There are no setters, so key and value stay as constructed; either may be null.
	 */
	private String key;
	private String value;
	
	public XmlCustomizingEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
}
