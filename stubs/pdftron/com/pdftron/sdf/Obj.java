// Stand-in for the PDF SDK, with PDFBox doing the work: an object of the PDF's object tree.
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Obj {

	private final COSBase objekt;

	public Obj(COSBase objekt) {
		this.objekt = objekt;
	}

	public boolean isDict() throws PDFNetException {
		return objekt instanceof COSDictionary;
	}

	public boolean isBool() throws PDFNetException {
		return objekt instanceof COSBoolean;
	}

	public boolean getBool() throws PDFNetException {
		if (!isBool()) throw new PDFNetException("kein Wahrheitswert");
		return ((COSBoolean) objekt).getValue();
	}

	/** Returns null when the key is absent. */
	public Obj findObj(String schluessel) throws PDFNetException {
		COSBase wert = dict().getDictionaryObject(COSName.getPDFName(schluessel));
		return wert == null ? null : new Obj(wert);
	}

	/** Puts a new, empty dictionary under the key, replacing what was there, and returns it. */
	public Obj putDict(String schluessel) throws PDFNetException {
		COSDictionary neu = new COSDictionary();
		dict().setItem(COSName.getPDFName(schluessel), neu);
		return new Obj(neu);
	}

	public void putBool(String schluessel, boolean wert) throws PDFNetException {
		dict().setBoolean(COSName.getPDFName(schluessel), wert);
	}

	private COSDictionary dict() throws PDFNetException {
		if (!isDict()) throw new PDFNetException("kein Dictionary");
		return (COSDictionary) objekt;
	}
}
