package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

/**
 * Message row of a Sitzung list (e.g. cancellation or status text).
 */
public class ListMessage extends ASitzungPart {

	/**
	 * groupNr and sortNr place this row among the other parts of the list.
	 */
	private int groupNr;
	private int sortNr;
	private String text;

	public ListMessage(int groupNr, int sortNr, String text) {
		// A message row passes no content description up.
		super(null);
		this.groupNr = groupNr;
		this.sortNr = sortNr;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public int getGroupNr() {
		return groupNr;
	}

	@Override
	public int getSortNr() {
		return sortNr;
	}

}
