// Plain viewer stand-in for the PDF SDK: page images are blank pages of the asked size.
package com.pdftron.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pdftron.common.PDFNetException;

public class PDFDraw {

	private int breite = 1, hoehe = 1;

	public void setImageSize(int breite, int hoehe) {
		this.breite = breite;
		this.hoehe = hoehe;
	}

	public Bitmap getBitmap(Page seite) {
		// Only a white bitmap of the set size, with nothing of the page drawn, unlike PDFNet's
		// PDFDraw, which renders the page.
		Bitmap bild = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888);
		bild.eraseColor(Color.WHITE);
		return bild;
	}

	public void destroy() throws PDFNetException {
	}
}
