package de.lanrito.android.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PDFUtils and DocSearch on the server sample's PDFs and on PDFs made here, through the PDF SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PDFUtilsTest {

	private final PersistanceManager pm = PersistanceManager.getInstance();
	private final Mandant m = new Mandant();

	/** A document with the given PDF (none if null) and annotations (XFDF, none if null), as the app stores them. */
	private Dokument dokument(int guid, File pdf, String annots) throws Exception {
		Dokument d = new Dokument(this.m, guid);
		if (pdf != null) {
			// The PDF goes where the PersistanceManager expects the document file, and the status
			// marks the content as present.
			Files.copy(pdf.toPath(), this.pm.getFile(this.m, guid, ".pdf").toPath());
			d.setContentStatus(IDokument.ContentStatus.HAS_CONTENT);
		}
		if (annots != null) {
			Files.write(this.pm.getAnnotFile(d).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
					+ annots + "</annots></xfdf>").getBytes(StandardCharsets.UTF_8));
			d.setAnnotsExist(true);
		}
		return d;
	}

	private static String kommentar(int seite, int oben, String text) {
		// A freetext 200 wide and 30 high whose top edge is at oben; the page is 0-based. For
		// example, oben 80 gives rect "100,50,300,80".
		return "<freetext page=\"" + seite + "\" rect=\"100," + (oben - 30) + ",300," + oben + "\"><contents>" + text + "</contents></freetext>";
	}

	@Test
	public void seitenzahl() throws Exception {
		assertEquals(3, PDFUtils.getPageCount(this.dokument(1, new File("stubs/server/data/dokumente/vorlage_3001.pdf"), null)));
		// A document without a PDF gives -1, not 0.
		assertEquals(-1, PDFUtils.getPageCount(this.dokument(2, null, null)));
	}

	/** Content hits page by page; each page's comment hits in reading order among them, the rest at the page's end. */
	@Test
	public void dokumentsucheLiefertTrefferInSeitenfolge() throws Exception {
		Dokument d = this.dokument(3, new File("stubs/server/data/dokumente/vorlage_3001.pdf"),
				kommentar(0, 80, "Haushaltssatzung unten") + kommentar(2, 835, "Haushaltssatzung oben") + kommentar(1, 500, "anderes"));
		final List<String> treffer = new ArrayList<String>();
		DocSearch suche = new DocSearch(new SearchResultListener() {
			public void onSearchStarted() {
			}

			public void onSearchStopped() {
			}

			public void onSearchResultDevice(SearchResultDevice r) {
				treffer.add(r.getContentPart() != null ? "I" + r.getContentPart().getPageNumber() : "K" + r.getCommentsPart().getPageNumber());
			}

			public void onSearchResultsOnline(List<SearchResultOnline> list) {
			}
		});
		String begriff = StringUtils.getSearchTerm("haushaltssatzung", true, false);
		PDFUtils.textSearchAll(suche, d, begriff, StringUtils.getSearchPattern(begriff, false), 3, true, false);
		assertEquals("[I1, I1, K1, I2, K3, I3]", treffer.toString());
	}

	/** The PDF's own annotations are locked before the XFDF is merged, so only the XFDF's count; they are found as comments. */
	@Test
	public void annotationenAusXfdf() throws Exception {
		File pdf = File.createTempFile("eigen", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage seite = new PDPage();
			doc.addPage(seite);
			PDAnnotationText notiz = new PDAnnotationText();
			// The arguments are x, y, width and height.
			notiz.setRectangle(new PDRectangle(50, 50, 20, 20));
			notiz.setContents("eigene Notiz");
			seite.getAnnotations().add(notiz);
			doc.save(pdf);
		}
		Dokument d = this.dokument(4, pdf, kommentar(0, 400, "Rückfrage Kosten"));
		String xfdf = new String(Files.readAllBytes(this.pm.getAnnotFile(d).toPath()), StandardCharsets.UTF_8);
		assertTrue(PDFUtils.hasAnnots(d, xfdf));
		// Once the single freetext is removed, nothing counts, even though the PDF still has its
		// own note.
		assertFalse(PDFUtils.hasAnnots(d, xfdf.replaceAll("<freetext.*</freetext>", "")));
		SearchResultDevice r = new SearchResultDevice(new SearchInput(null, null, null, "", d, null));
		String begriff = StringUtils.getSearchTerm("kosten", true, false);
		PDFUtils.textSearchFirst(r, begriff, StringUtils.getSearchPattern(begriff, false), 2, true, false);
		assertEquals("Kosten", r.getCommentsPart().getResultString());
		// XFDF page 0 is reported as page 1.
		assertEquals(1, r.getCommentsPart().getPageNumber());
	}

	/** A new version with fewer pages: the annotations of the dropped pages move onto page 1 and the file is written back. */
	@Test
	public void annotationenWegfallenderSeitenAufSeiteEins() throws Exception {
		// No PDF is needed here, only the XFDF file.
		Dokument d = this.dokument(5, null, kommentar(0, 400, "eins") + kommentar(2, 400, "drei") + kommentar(3, 400, "vier"));
		// Going from 4 pages to 2 drops the annotations on XFDF pages 2 and 3, which then join the
		// one already on page 0.
		PDFUtils.transferAnnots(this.pm.getAnnotFile(d), 4, 2);
		String xfdf = new String(Files.readAllBytes(this.pm.getAnnotFile(d).toPath()), StandardCharsets.UTF_8);
		// The limit -1 keeps the trailing empty piece, so pieces minus one equals the number of
		// occurrences.
		assertEquals(3, xfdf.split("page=\"0\"", -1).length - 1);
		assertTrue(xfdf, xfdf.indexOf("eins") < xfdf.indexOf("drei") && xfdf.indexOf("drei") < xfdf.indexOf("vier"));
	}
}
