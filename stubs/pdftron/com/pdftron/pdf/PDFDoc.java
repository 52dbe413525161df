// Stand-in for the PDF SDK, with PDFBox doing the work: a PDF document.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;
import com.pdftron.sdf.SDFDoc;
import com.pdftron.sdf.SecurityHandler;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class PDFDoc {

	private final PDDocument pdDoc;
	private final ReentrantLock sperre = new ReentrantLock();

	public PDFDoc() throws PDFNetException {
		pdDoc = new PDDocument();
	}

	/** Reads the whole stream and closes it. */
	public PDFDoc(InputStream eingabe) throws PDFNetException, IOException {
		if (eingabe == null) throw new PDFNetException("kein Datenstrom");
		try {
			pdDoc = Loader.loadPDF(new RandomAccessReadBuffer(eingabe));
		} finally {
			eingabe.close();
		}
	}

	public PDDocument getPDDocument() {
		return pdDoc;
	}

	public int getPageCount() throws PDFNetException {
		return pdDoc.getNumberOfPages();
	}

	/** Page numbers count from 1. */
	public Page getPage(int seitenNr) throws PDFNetException {
		if (seitenNr < 1 || seitenNr > pdDoc.getNumberOfPages()) throw new PDFNetException("keine Seite " + seitenNr);
		return new Page(this, pdDoc.getPage(seitenNr - 1));
	}

	/** A blank Letter page that is not yet part of the document. */
	public Page pageCreate() throws PDFNetException {
		return new Page(this, new PDPage(PDRectangle.LETTER));
	}

	/** A page that is already in the document is added as a copy of its own, without annotations. */
	public void pagePushBack(Page seite) throws PDFNetException {
		PDPage pdSeite = seite.getPDPage();
		if (pdDoc.getPages().indexOf(pdSeite) >= 0) {
			COSDictionary kopie = new COSDictionary(pdSeite.getCOSObject());
			kopie.removeItem(COSName.ANNOTS);
			pdSeite = new PDPage(kopie);
		}
		pdDoc.addPage(pdSeite);
	}

	public void fdfMerge(FDFDoc fdf) throws PDFNetException {
		fdf.einfuegen(this);
	}

	/** Only flag 1, the annotations without forms, is known. */
	public FDFDoc fdfExtract(int flag) throws PDFNetException {
		return FDFDoc.ausDokument(this);
	}

	public PageIterator getPageIterator() throws PDFNetException {
		return getPageIterator(1);
	}

	public PageIterator getPageIterator(int ersteSeite) throws PDFNetException {
		return new PageIterator(this, ersteSeite);
	}

	public void lock() throws PDFNetException {
		sperre.lock();
	}

	public void unlock() throws PDFNetException {
		if (sperre.isHeldByCurrentThread()) sperre.unlock();
	}

	/** A read lock is the same lock as lock() here. */
	public void lockRead() throws PDFNetException {
		lock();
	}

	public void unlockRead() throws PDFNetException {
		unlock();
	}

	public void close() throws PDFNetException {
		try {
			pdDoc.close();
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	/** PDFBox decrypts with the empty user password while loading. */
	public boolean initSecurityHandler() throws PDFNetException {
		return true;
	}

	/** Null for a document that is not encrypted. */
	public SecurityHandler getSecurityHandler() {
		return pdDoc.isEncrypted() ? new SecurityHandler(pdDoc.getCurrentAccessPermission()) : null;
	}

	/**
	 * An encrypted document keeps its permissions in the file. PDFBox encrypts in place while it
	 * writes, so a plain copy is written and encrypted instead of the open document.
	 */
	public void save(String pfad, SDFDoc.SaveMode modus, Object fortschritt) throws PDFNetException {
		// The mode and progress arguments are ignored here, while PDFNet's save honours SaveMode
		// flags such as incremental or linearized saving.
		try {
			if (!pdDoc.isEncrypted()) {
				pdDoc.save(new File(pfad));
				return;
			}
			COSBase verschluesselung = pdDoc.getDocument().getTrailer().getItem(COSName.ENCRYPT);
			ByteArrayOutputStream klar = new ByteArrayOutputStream();
			pdDoc.setAllSecurityToBeRemoved(true);
			pdDoc.save(klar);
			pdDoc.setAllSecurityToBeRemoved(false);
			pdDoc.getDocument().getTrailer().setItem(COSName.ENCRYPT, verschluesselung);
			try (PDDocument kopie = Loader.loadPDF(klar.toByteArray())) {
				// The owner password becomes a random one on each save, so the old owner password
				// no longer opens the file; PDFNet keeps the document's own security handler.
				kopie.protect(new StandardProtectionPolicy(UUID.randomUUID().toString(), "", pdDoc.getCurrentAccessPermission()));
				kopie.save(new File(pfad));
			}
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	/** The first top-level outline item; not valid when the document has no outline. */
	public Bookmark getFirstBookmark() throws PDFNetException {
		return new Bookmark(this, pdDoc.getDocumentCatalog().getDocumentOutline() == null ? null
				: pdDoc.getDocumentCatalog().getDocumentOutline().getFirstChild());
	}
}
