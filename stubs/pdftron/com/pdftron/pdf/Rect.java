// Stand-in for the PDF SDK, with PDFBox doing the work: a normalized rectangle in PDF user space.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class Rect {

	private final double x1, y1, x2, y2;

	public Rect(double x1, double y1, double x2, double y2) {
		// The corners are sorted here, unlike PDFNet's Rect, which keeps them as given until
		// normalize().
		this.x1 = Math.min(x1, x2);
		this.y1 = Math.min(y1, y2);
		this.x2 = Math.max(x1, x2);
		this.y2 = Math.max(y1, y2);
	}

	public double getX1() throws PDFNetException {
		return x1;
	}

	public double getY1() throws PDFNetException {
		return y1;
	}

	public double getX2() throws PDFNetException {
		return x2;
	}

	public double getY2() throws PDFNetException {
		return y2;
	}
}
