// Stand-in for the PDF SDK, with PDFBox doing the work: the quads of a search hit, page by page, kept as plain values.
package com.pdftron.pdf;

import java.util.ArrayList;
import java.util.List;

public class Highlights {

	private final List<Integer> seiten = new ArrayList<>();
	private final List<double[]> quads = new ArrayList<>();
	private int zeiger;

	void add(int seitenNr, double[] q) {
		seiten.add(seitenNr);
		quads.add(q);
	}

	/** Back to the first entry; the quads do not depend on the document. */
	public void begin(PDFDoc dokument) {
		zeiger = 0;
	}

	/** True while the cursor is on an entry. */
	public boolean hasNext() {
		return zeiger < seiten.size();
	}

	public void next() {
		zeiger++;
	}

	public int getCurrentPageNumber() {
		return seiten.get(zeiger);
	}

	/** 8 numbers per quad: four x,y corners in PDF user space. */
	public double[] getCurrentQuads() {
		return quads.get(zeiger);
	}
}
