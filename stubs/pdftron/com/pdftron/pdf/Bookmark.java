// Stand-in for the PDF SDK, with PDFBox doing the work: an outline item; not valid past the ends.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.IOException;

public class Bookmark {

	private final PDFDoc dokument;
	private final PDOutlineItem eintrag;

	Bookmark(PDFDoc dokument, PDOutlineItem eintrag) {
		this.dokument = dokument;
		this.eintrag = eintrag;
	}

	public boolean isValid() throws PDFNetException {
		return eintrag != null;
	}

	public String getTitle() throws PDFNetException {
		return eintrag.getTitle();
	}

	public boolean hasChildren() throws PDFNetException {
		return eintrag.hasChildren();
	}

	public Bookmark getFirstChild() throws PDFNetException {
		return new Bookmark(dokument, eintrag.getFirstChild());
	}

	public Bookmark getNext() throws PDFNetException {
		return new Bookmark(dokument, eintrag.getNextSibling());
	}

	public Bookmark getParent() throws PDFNetException {
		return new Bookmark(dokument, eltern(eintrag));
	}

	/** 0 for the outline root, 1 for a top-level item. */
	public int getIndent() throws PDFNetException {
		int tiefe = 0;
		for (PDOutlineItem n = eltern(eintrag); n != null; n = eltern(n)) tiefe++;
		return tiefe;
	}

	/** The parent, the outline root for a top-level item; null for the root. */
	private static PDOutlineItem eltern(PDOutlineItem item) {
		COSDictionary eltern = item.getCOSObject().getCOSDictionary(COSName.PARENT);
		return eltern != null ? new PDOutlineItem(eltern) : null;
	}

	/** An item with a /Dest and no /A gets a GoTo action to that destination. */
	public Action getAction() throws PDFNetException {
		try {
			if (eintrag.getAction() == null && eintrag.getDestination() != null) {
				PDActionGoTo sprung = new PDActionGoTo();
				sprung.setDestination(eintrag.getDestination());
				return new Action(dokument, sprung);
			}
			return new Action(dokument, eintrag.getAction());
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
