// Stand-in for the PDF SDK, with PDFBox doing the work: one step of a text search.
package com.pdftron.pdf;

public class TextSearchResult {

	private final int code;
	private final String treffer;
	private final String umgebung;
	private final int seitenNr;
	private final Highlights highlights;

	TextSearchResult(int code, String treffer, String umgebung, int seitenNr, Highlights highlights) {
		this.code = code;
		this.treffer = treffer;
		this.umgebung = umgebung;
		this.seitenNr = seitenNr;
		this.highlights = highlights;
	}

	/** 0 done, 1 end of a page, 2 a hit. */
	public int getCode() {
		return code;
	}

	public String getResultStr() {
		return treffer;
	}

	public String getAmbientStr() {
		return umgebung;
	}

	public int getPageNum() {
		return seitenNr;
	}

	public Highlights getHighlights() {
		return highlights;
	}
}
