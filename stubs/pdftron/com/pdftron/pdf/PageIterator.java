// Stand-in for the PDF SDK, with PDFBox doing the work: walks the pages of a document.
package com.pdftron.pdf;

import java.util.Iterator;

public class PageIterator implements Iterator<Page> {

	private final PDFDoc dokument;
	private int naechste;

	PageIterator(PDFDoc dokument, int ersteSeite) {
		this.dokument = dokument;
		this.naechste = ersteSeite;
	}

	@Override
	public boolean hasNext() {
		return naechste <= dokument.getPDDocument().getNumberOfPages();
	}

	@Override
	public Page next() {
		return new Page(dokument, dokument.getPDDocument().getPage(naechste++ - 1));
	}
}
