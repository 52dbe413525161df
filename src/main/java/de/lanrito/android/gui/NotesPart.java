/*
 * A session part that only carries an int type; it always sorts into group 5 at position 1.
 */
package de.lanrito.android.gui;

import de.lanrito.android.business.ASitzungPart;

public class NotesPart extends ASitzungPart {
	
	private int type = 0;
		
	public NotesPart(int type) {
		super(null);
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	@Override
	public int getGroupNr() {
		return 5;
	}

	@Override
	public int getSortNr() {
		return 1;
	}

}
