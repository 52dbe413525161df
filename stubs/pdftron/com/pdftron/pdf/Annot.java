// Stand-in for the PDF SDK, with PDFBox doing the work: an annotation, wrapping its dictionary.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps one annotation dictionary without copying it, so every getter reads the live entries.
 * refreshAppearance hands that dictionary to PDFBox's appearance builders instead of the SDK's
 * renderer.
 */
public class Annot {

	public static final int e_Text = 0, e_Link = 1, e_FreeText = 2, e_Line = 3, e_Square = 4, e_Circle = 5,
			e_Polygon = 6, e_Polyline = 7, e_Highlight = 8, e_Underline = 9, e_Squiggly = 10, e_StrikeOut = 11,
			e_Stamp = 12, e_Caret = 13, e_Ink = 14, e_Popup = 15, e_FileAttachment = 16, e_Sound = 17, e_Movie = 18,
			e_Widget = 19, e_Screen = 20, e_PrinterMark = 21, e_TrapNet = 22, e_Watermark = 23, e_3D = 24,
			e_Redact = 25, e_Projection = 26, e_RichMedia = 27, e_Unknown = 28;

	/** The /Subtype names in the order of the type numbers above. */
	private static final List<String> TYPEN = Arrays.asList("Text", "Link", "FreeText", "Line", "Square", "Circle",
			"Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
			"FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D",
			"Redact", "Projection", "RichMedia");

	protected final COSDictionary dict;
	protected final PDFDoc dokument;

	public Annot(COSDictionary dict, PDFDoc dokument) {
		this.dict = dict;
		this.dokument = dokument;
	}

	public COSDictionary getDict() {
		return dict;
	}

	public static int typ(String subtyp) {
		int typ = TYPEN.indexOf(subtyp);
		return typ < 0 ? e_Unknown : typ;
	}

	public boolean isValid() throws PDFNetException {
		return dict != null;
	}

	public int getType() throws PDFNetException {
		return typ(dict.getNameAsString(COSName.SUBTYPE));
	}

	public Rect getRect() throws PDFNetException {
		PDRectangle r = new PDRectangle(dict.getCOSArray(COSName.RECT));
		return new Rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
	}

	public String getContents() throws PDFNetException {
		return dict.getString(COSName.CONTENTS);
	}

	public Obj getSDFObj() throws PDFNetException {
		return new Obj(dict);
	}

	/** Lets PDFBox build the appearance stream anew. */
	public void refreshAppearance() throws PDFNetException {
		try {
			PDAnnotation.createAnnotation(dict).constructAppearances(dokument == null ? null : dokument.getPDDocument());
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
