// Stand-in for the PDF SDK, with PDFBox doing the work: the permissions of an encrypted document.
package com.pdftron.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

public class SecurityHandler {

	private final AccessPermission rechte;

	public SecurityHandler(AccessPermission rechte) {
		this.rechte = rechte;
	}

	/** Permission numbers as in the SDK: 1 owner, 3 modify, 4 print, 6 extract, 7 annotate. */
	public boolean getPermission(int recht) {
		switch (recht) {
		case 1: return rechte.isOwnerPermission();
		case 3: return rechte.canModify();
		case 4: return rechte.canPrint();
		case 6: return rechte.canExtractContent();
		case 7: return rechte.canModifyAnnotations();
		// Any other permission number always gives true in this stub, while the SDK checks that
		// permission against the document.
		default: return true;
		}
	}
}
