package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

/**
 * Action row of a Sitzung (e.g. the conference link) under the "Aktionen" subheading, group 4.
 */
public class SitzungAction extends ASitzungPart {

	private int sortNr;
	private String text;
	private String data;

	public SitzungAction(int sortNr, String text, String data, String contentDescription) {
		super(contentDescription);
		this.sortNr = sortNr;
		this.text = text;
		this.data = data;
	}

	public String getText() {
		return text;
	}

	public String getData() {
		return data;
	}

	@Override
	public int getGroupNr() {
		// Group 4 puts actions after the label/value rows of group 3; sortNr orders them within.
		return 4;
	}

	@Override
	public int getSortNr() {
		return sortNr;
	}

}
