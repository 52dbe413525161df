// Stand-in for the PDF SDK, with PDFBox doing the work: an action of an outline item.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Action {

	public static final int e_GoTo = 0;

	/** The /S names in the order of the SDK's type numbers; others are 19. */
	private static final List<String> TYPEN = Arrays.asList("GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI",
			"Sound", "Movie", "Hide", "Named", "SubmitForm", "ResetForm", "ImportData", "JavaScript", "SetOCGState",
			"Rendition", "Trans", "GoTo3DView", "RichMediaExecute");

	private final PDFDoc dokument;
	private final PDAction aktion;

	Action(PDFDoc dokument, PDAction aktion) {
		this.dokument = dokument;
		this.aktion = aktion;
	}

	public boolean isValid() throws PDFNetException {
		return aktion != null;
	}

	public int getType() throws PDFNetException {
		int typ = TYPEN.indexOf(aktion.getSubType());
		return typ < 0 ? 19 : typ;
	}

	/** Never null; not valid for actions other than GoTo. */
	public Destination getDest() throws PDFNetException {
		try {
			return new Destination(dokument, aktion instanceof PDActionGoTo ? ((PDActionGoTo) aktion).getDestination() : null);
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
