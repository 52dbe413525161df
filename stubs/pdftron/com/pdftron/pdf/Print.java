// Plain viewer stand-in for the PDF SDK: hands the document as PDF, saved by PDFBox, to Android's print service.
package com.pdftron.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.pdftron.common.PDFNetException;

import java.io.FileOutputStream;

/**
 * Prints the whole document as PDFBox saves it, and ignores inhalt and rechtsNachLinks and the
 * requested page ranges, unlike the SDK, where the content argument chooses what is printed.
 */
public class Print {

	public static void startPrintJob(Context context, final String name, final PDFDoc dokument, int inhalt, boolean rechtsNachLinks) throws PDFNetException {
		PrintManager drucker = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		drucker.print(name, new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes alt, PrintAttributes neu, CancellationSignal abbruch, LayoutResultCallback rueckruf, Bundle extras) {
				rueckruf.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(dokument.getPDDocument().getNumberOfPages()).build(), true);
			}

			@Override
			public void onWrite(PageRange[] seiten, ParcelFileDescriptor ziel, CancellationSignal abbruch, WriteResultCallback rueckruf) {
				try (FileOutputStream aus = new FileOutputStream(ziel.getFileDescriptor())) {
					dokument.getPDDocument().save(aus);
					rueckruf.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (Exception e) {
					rueckruf.onWriteFailed(e.getMessage());
				}
			}
		}, null);
	}
}
