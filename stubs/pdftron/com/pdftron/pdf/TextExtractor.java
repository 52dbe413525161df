// Stand-in for the PDF SDK, with PDFBox doing the work: the text of a page or under an annotation.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class TextExtractor {

	private Page seite;

	public void begin(Page seite) {
		this.seite = seite;
	}

	public String getAsText() throws PDFNetException {
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setSortByPosition(true);
			stripper.setStartPage(seite.getIndex());
			stripper.setEndPage(seite.getIndex());
			return stripper.getText(seite.getDoc().getPDDocument());
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	public String getTextUnderAnnot(Annot annot) throws PDFNetException {
		try {
			Rect r = annot.getRect();
			PDRectangle rahmen = seite.getCropBox();
			PDFTextStripperByArea stripper = new PDFTextStripperByArea();
			stripper.setSortByPosition(true);
			stripper.addRegion("annot", new Rectangle2D.Double(r.getX1() - rahmen.getLowerLeftX(),
					rahmen.getUpperRightY() - r.getY2(), r.getX2() - r.getX1(), r.getY2() - r.getY1()));
			stripper.extractRegions(seite.getPDPage());
			return stripper.getTextForRegion("annot").trim();
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
