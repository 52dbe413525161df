// Stand-in for the PDF SDK, with PDFBox doing the work: a page's text, lines joined by spaces, with each character's position.
package com.pdftron.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

class SeitenText extends PDFTextStripper {

	final StringBuilder text = new StringBuilder();
	/** One entry per character of text; null for the spaces put between words and lines. */
	private final List<TextPosition> positionen = new ArrayList<>();
	private final PDRectangle rahmen;

	SeitenText(PDDocument dokument, int seitenNr) throws IOException {
		rahmen = dokument.getPage(seitenNr - 1).getCropBox();
		setSortByPosition(true);
		setStartPage(seitenNr);
		setEndPage(seitenNr);
		writeText(dokument, new StringWriter());
	}

	@Override
	protected void writeString(String s, List<TextPosition> zeichen) {
		for (TextPosition tp : zeichen) {
			for (int i = 0; i < tp.getUnicode().length(); i++) {
				text.append(tp.getUnicode().charAt(i));
				positionen.add(tp);
			}
		}
	}

	@Override
	protected void writeWordSeparator() {
		text.append(' ');
		positionen.add(null);
	}

	@Override
	protected void writeLineSeparator() {
		writeWordSeparator();
	}

	/** One quad (lower left, lower right, upper right, upper left; PDF user space) per line of the range. */
	double[] quads(int von, int bis) {
		List<double[]> boxen = new ArrayList<>();
		double[] box = null;
		for (int i = von; i < bis; i++) {
			TextPosition tp = positionen.get(i);
			if (tp == null) continue;
			double x1 = rahmen.getLowerLeftX() + tp.getXDirAdj(), x2 = x1 + tp.getWidthDirAdj();
			double unten = rahmen.getUpperRightY() - tp.getYDirAdj(), oben = unten + tp.getHeightDir();
			if (box == null || Math.abs(box[1] - unten) > 0.5 * tp.getHeightDir()) {
				box = new double[] { x1, unten, x2, oben };
				boxen.add(box);
			} else {
				box[0] = Math.min(box[0], x1);
				box[2] = Math.max(box[2], x2);
				box[3] = Math.max(box[3], oben);
			}
		}
		double[] quads = new double[boxen.size() * 8];
		for (int q = 0; q < boxen.size(); q++) {
			double[] b = boxen.get(q);
			System.arraycopy(new double[] { b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3] }, 0, quads, q * 8, 8);
		}
		return quads;
	}
}
