// Plain viewer stand-in for the PDF SDK: font setup, which the stand-in does not need.
package com.pdftron.pdf;

public class PDFNet {

	/**
	 * Does nothing here; PDFNet registers the font substitution.
	 */
	public static void addFontSubst(int ordnung, String schriftPfad) {
	}
}
