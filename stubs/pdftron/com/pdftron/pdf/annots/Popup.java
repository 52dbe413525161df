// Stand-in for the PDF SDK, with PDFBox doing the work: a popup, whose text is its parent's /Contents.
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Popup extends Annot {

	Popup(COSDictionary dict) {
		super(dict, null);
	}

	@Override
	public String getContents() throws PDFNetException {
		COSDictionary eltern = dict.getCOSDictionary(COSName.PARENT);
		return eltern != null && eltern.containsKey(COSName.CONTENTS) ? eltern.getString(COSName.CONTENTS) : dict.getString(COSName.CONTENTS);
	}

	public void setContents(String text) throws PDFNetException {
		COSDictionary eltern = dict.getCOSDictionary(COSName.PARENT);
		if (eltern != null) eltern.setString(COSName.CONTENTS, text);
		dict.setString(COSName.CONTENTS, text);
	}
}
