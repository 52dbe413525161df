package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

/**
 * Label/value row of a Sitzung or Top list, in group 3 between the name and the actions.
 */
public class ListTablePart extends ASitzungPart {

	private int sortNr;
	private String title;
	private String text;

	public ListTablePart(int sortNr, String title, String text) {
		// The short form gives no content description, like the message and subheading rows.
		this(sortNr, title, text, null);
	}

	public ListTablePart(int sortNr, String title, String text, String contentDescription) {
		super(contentDescription);
		this.sortNr = sortNr;
		this.title = title;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	@Override
	public int getGroupNr() {
		// The group is fixed; sortNr alone orders the rows inside group 3.
		return 3;
	}

	@Override
	public int getSortNr() {
		return sortNr;
	}

}
