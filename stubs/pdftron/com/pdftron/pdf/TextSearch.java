// Stand-in for the PDF SDK, with PDFBox doing the work: a regular-expression search over the pages' text.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearch {

	/** Up to one word and the started word before a hit, as in the app's comment search. */
	private static final Pattern DAVOR = Pattern.compile("(\\w+\\W+)?\\w*$");

	private PDFDoc dokument;
	private Pattern muster;
	private int modus;
	private int seite;
	private int letzteSeite;
	private SeitenText text;
	private Matcher treffer;

	/**
	 * Mode bits: 1 regular expression, 2 case-sensitive, 4 whole words, 16 stop at each page end,
	 * 32 with highlights, 64 with ambient text. Pages -1 mean the whole document.
	 */
	public boolean begin(PDFDoc dokument, String suche, int modus, int ersteSeite, int letzteSeite) throws PDFNetException {
		String ausdruck = (modus & 1) != 0 ? suche : Pattern.quote(suche);
		if ((modus & 4) != 0) ausdruck = "\\b(?:" + ausdruck + ")\\b";
		this.muster = Pattern.compile(ausdruck, (modus & 2) != 0 ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		this.dokument = dokument;
		this.modus = modus;
		this.seite = ersteSeite < 1 ? 1 : ersteSeite;
		this.letzteSeite = letzteSeite < 1 ? dokument.getPageCount() : letzteSeite;
		this.text = null;
		return true;
	}

	/** The next hit (code 2), the end of a page when mode bit 16 is set (1), or the end (0). */
	public TextSearchResult run() throws PDFNetException {
		try {
			while (seite <= letzteSeite) {
				if (text == null) {
					text = new SeitenText(dokument.getPDDocument(), seite);
					treffer = muster.matcher(text.text);
				}
				while (treffer.find()) {
					if (treffer.end() > treffer.start()) return fund();
				}
				text = null;
				if ((modus & 16) != 0) return new TextSearchResult(1, "", "", seite++, null);
				seite++;
			}
			return new TextSearchResult(0, "", "", letzteSeite, null);
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	private TextSearchResult fund() {
		int von = treffer.start(), bis = treffer.end();
		String umgebung = "";
		if ((modus & 64) != 0) {
			Matcher davor = DAVOR.matcher(text.text.substring(Math.max(0, von - 200), von));
			davor.find();
			umgebung = davor.group() + treffer.group() + text.text.substring(bis, Math.min(text.text.length(), bis + 100));
		}
		Highlights highlights = null;
		if ((modus & 32) != 0) {
			highlights = new Highlights();
			highlights.add(seite, text.quads(von, bis));
		}
		return new TextSearchResult(2, treffer.group(), umgebung, seite, highlights);
	}
}
