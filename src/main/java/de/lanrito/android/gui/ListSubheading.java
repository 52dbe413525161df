package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

/**
 * Subheading row of a Sitzung or Top list; it sorts first within its group.
 */
public class ListSubheading extends ASitzungPart {

	private int groupNr;
	private String text;

	public ListSubheading(int groupNr, String text) {
		// A subheading passes no content description; only its group number and text are kept.
		super(null);
		this.groupNr = groupNr;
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
		return 0;
	}

}
