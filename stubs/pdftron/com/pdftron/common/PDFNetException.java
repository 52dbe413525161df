// Stand-in for the PDF SDK, with PDFBox doing the work: the SDK's checked exception.
package com.pdftron.common;

public class PDFNetException extends Exception {

	public PDFNetException(String meldung) {
		super(meldung);
	}

	public PDFNetException(Throwable ursache) {
		super(ursache);
	}
}
