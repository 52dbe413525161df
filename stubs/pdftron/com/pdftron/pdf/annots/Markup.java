// Stand-in for the PDF SDK, with PDFBox doing the work: an annotation with author and popup.
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;

import org.apache.pdfbox.cos.COSName;

public class Markup extends Annot {

	public Markup(Annot annot) throws PDFNetException {
		super(annot.getDict(), null);
	}

	/** Never null; not valid when the annotation has no popup. */
	public Popup getPopup() throws PDFNetException {
		return new Popup(dict.getCOSDictionary(COSName.POPUP));
	}

	/** The author, /T. */
	public String getTitle() throws PDFNetException {
		return dict.getString(COSName.T);
	}
}
