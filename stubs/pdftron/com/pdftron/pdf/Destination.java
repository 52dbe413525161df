// Stand-in for the PDF SDK, with PDFBox doing the work: the page a GoTo action leads to.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

public class Destination {

	private final PDFDoc dokument;
	private final PDPageDestination ziel;

	Destination(PDFDoc dokument, PDDestination ziel) throws IOException {
		this.dokument = dokument;
		if (ziel instanceof PDNamedDestination) {
			ziel = dokument.getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) ziel);
		}
		this.ziel = ziel instanceof PDPageDestination ? (PDPageDestination) ziel : null;
	}

	/** Valid when it leads to a page of the document. */
	public boolean isValid() throws PDFNetException {
		return ziel != null && seitenNr() > 0;
	}

	public Page getPage() throws PDFNetException {
		if (!isValid()) throw new PDFNetException("kein Ziel");
		return dokument.getPage(seitenNr());
	}

	private int seitenNr() {
		PDPage seite = ziel.getPage();
		return seite != null ? dokument.getPDDocument().getPages().indexOf(seite) + 1 : ziel.getPageNumber() + 1;
	}
}
