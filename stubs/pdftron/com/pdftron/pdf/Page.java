// Stand-in for the PDF SDK, with PDFBox doing the work: one page and its live /Annots list.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {

	private final PDFDoc dokument;
	private final PDPage seite;

	Page(PDFDoc dokument, PDPage seite) {
		this.dokument = dokument;
		this.seite = seite;
	}

	public PDPage getPDPage() {
		return seite;
	}

	public PDFDoc getDoc() {
		return dokument;
	}

	public boolean isValid() throws PDFNetException {
		return seite != null;
	}

	/** The page number, counted from 1. */
	public int getIndex() throws PDFNetException {
		return dokument.getPDDocument().getPages().indexOf(seite) + 1;
	}

	public PDRectangle getCropBox() {
		return seite.getCropBox();
	}

	public int getNumAnnots() throws PDFNetException {
		COSArray annots = seite.getCOSObject().getCOSArray(COSName.ANNOTS);
		return annots == null ? 0 : annots.size();
	}

	/** Indexes count from 0; the annotation wraps the page's own dictionary. */
	public Annot getAnnot(int index) throws PDFNetException {
		if (index < 0 || index >= getNumAnnots()) throw new PDFNetException("keine Annotation " + index);
		COSBase eintrag = seite.getCOSObject().getCOSArray(COSName.ANNOTS).getObject(index);
		return new Annot(eintrag instanceof COSDictionary ? (COSDictionary) eintrag : null, dokument);
	}

	/** Takes the annotation off the page; it stays valid and can be put on another page. */
	public void annotRemove(Annot annot) throws PDFNetException {
		COSArray annots = seite.getCOSObject().getCOSArray(COSName.ANNOTS);
		for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
			COSBase eintrag = annots.get(i);
			if (eintrag == annot.getDict() || eintrag instanceof COSObject && ((COSObject) eintrag).getObject() == annot.getDict()) {
				annots.remove(i);
			}
		}
	}

	public void annotPushBack(Annot annot) throws PDFNetException {
		COSArray annots = seite.getCOSObject().getCOSArray(COSName.ANNOTS);
		if (annots == null) {
			annots = new COSArray();
			seite.getCOSObject().setItem(COSName.ANNOTS, annots);
		}
		annots.add(annot.getDict());
		annot.getDict().setItem(COSName.P, seite.getCOSObject());
	}
}
