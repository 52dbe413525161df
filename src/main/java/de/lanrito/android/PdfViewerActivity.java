/*
 * Shows a PDF read-only: either a file given by path in the intent or one of two bundled raw
 * documents, the manual or the news. onCreate sets up the PDFTron view, thumbnails, accessibility
 * and buttons, then calls showPdf with the intent extras. For bundled documents a subtitle button
 * switches between them by reloading through showPdf. Each completed page change announces the
 * page number and page text to accessibility services. The lifecycle callbacks pass pause, resume,
 * destroy and low memory on to the view.
 */
package de.lanrito.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityRecordCompat;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.TextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pdftron.PDF.Tools.ToolManager;

public class PdfViewerActivity extends Activity {

	/**
	 * Intent keys read in onCreate: an int type, and a title and file path that are used only for
	 * TYPE_EXTERNAL.
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPW";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_FILEPATH = "EXTRA_FILEPATH";

	/**
	 * The toggle at onCreate depends on MANUAL being 1 and NEWS 2.
	 */
	public static final int TYPE_EXTERNAL = 0;
	public static final int TYPE_MANUAL = 1;
	public static final int TYPE_NEWS = 2;

	private static final String EXTENSION_TITLE = " LANRITO Android App";
	private static final String TITLE_MANUAL = "Anwenderhandbuch";
	private static final String TITLE_NEWS = "Neuerungen";

	private PDFViewCtrl mPDFView = null;

	/**
	 * Type of the document shown, kept for the subtitle toggle.
	 */
	private int currType;

	private AccessibilityManager accesibilityManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.pdf_raw);

		this.mPDFView = (PDFViewCtrl)this.findViewById(R.id.pdf_raw_pdfviewctrl);
		final View subTitleButton = this.findViewById(R.id.pdf_raw_subtitle_button);
		subTitleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// currType % 2 + 1 maps NEWS (2) to 0 + 1 = MANUAL and MANUAL (1) to 1 + 1 = NEWS.
				// External documents hide this button, so type 0 never reaches it.
				PdfViewerActivity.this.showPdf(PdfViewerActivity.this.currType % 2 + 1, null, null, subTitleButton);
			}
		});

		ToolManager toolManager = new ToolManager(this.mPDFView);
		// Read-only tools let the user navigate the document but not edit it.
		toolManager.setReadOnly(true);
		this.mPDFView.setToolManager(toolManager);

		this.mPDFView.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);

		try {
			// A failure to set up thumbnails is ignored and the document still opens.
			this.mPDFView.setupThumbnails(true, true, false, 0, 0, 0);
		} catch (PDFNetException e) {
			//noop
		}

		this.accesibilityManager = (AccessibilityManager)this.getSystemService(Context.ACCESSIBILITY_SERVICE);
		this.mPDFView.addPageChangeListener(new PDFViewCtrl.PageChangeListener() {
			public void onPageChange(final int oldPage, final int newPage, final PDFViewCtrl.PageChangeState state) {
				// Announcing only at END gives one announcement per finished page change.
				if (state == PDFViewCtrl.PageChangeState.END) {
					PdfViewerActivity.this.announceForAccessibilityCompat(PdfViewerActivity.this.getPageText());
				}
			}
		});

		LinearLayout backButton = (LinearLayout)this.findViewById(R.id.pdf_raw_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				PdfViewerActivity.this.onBackPressed();
			}
		});

		Bundle extras = this.getIntent().getExtras();
		this.showPdf(extras.getInt(EXTRA_TYPE), extras.getString(EXTRA_TITLE), extras.getString(EXTRA_FILEPATH), subTitleButton);
	}

	private void showPdf(final int type, String title, final String filepath, final View subTitleButton) {
		// currType is recorded before loading, so the toggle still cycles if loading throws.
		this.currType = type;
		try {
			InputStream pdfInputStream = null;
			String subTitle = null;
			boolean showSubTitle = false;
			if (type == TYPE_EXTERNAL) {
				pdfInputStream = new FileInputStream(new File(filepath));
			} else {
				showSubTitle = true;
				// Each bundled document names the other one as its subtitle, which is the document
				// the subtitle button switches to.
				if (type == TYPE_NEWS) {
					subTitle = TITLE_MANUAL;
					title = TITLE_NEWS + EXTENSION_TITLE;
					pdfInputStream = this.getResources().openRawResource(R.raw.neuerungen);
				} else {
					subTitle = TITLE_NEWS;
					title = TITLE_MANUAL + EXTENSION_TITLE;
					pdfInputStream = this.getResources().openRawResource(R.raw.hilfe);
				}
			}
			PDFDoc pdfDoc = new PDFDoc(pdfInputStream);
			this.mPDFView.setDoc(pdfDoc);
			((TextView)this.findViewById(R.id.pdf_raw_title)).setText(title);
			if (showSubTitle) {
				((TextView)this.findViewById(R.id.pdf_raw_subtitle)).setText(subTitle);
			} else {
				// Once hidden for an external document, the button is never shown again in this
				// activity.
				subTitleButton.setVisibility(View.GONE);
			}
			// Opening the news tells the application that the news has been shown.
			if (type == TYPE_NEWS) {
				((LanritoApplication)this.getApplication()).newsShown();
			}
		} catch (final PDFNetException e) {
			// Load errors are only logged; the view keeps whatever document it had.
			Logger.log(this.getClass().getName(), "FEHLER", e); //$NON-NLS-1$
		} catch (final IOException e) {
			Logger.log(this.getClass().getName(), "FEHLER", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.mPDFView != null) {
			this.mPDFView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.mPDFView != null) {
			this.mPDFView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.mPDFView != null) {
			this.mPDFView.destroy();
			// Cleared so that later lifecycle callbacks skip the destroyed view.
			this.mPDFView = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (this.mPDFView != null) {
			this.mPDFView.purgeMemory();
		}
	}

	private void announceForAccessibilityCompat(final CharSequence text) {

		// The page text is already built by the caller, but nothing is sent while accessibility is
		// disabled.
		if (!this.accesibilityManager.isEnabled()) {
			return;
		}

		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		e.getText().add(text);

		e.setEnabled(this.mPDFView.isEnabled());
		e.setClassName(this.getClass().getName());
		e.setPackageName(this.getPackageName());

		AccessibilityRecordCompat recordCompat = new AccessibilityRecordCompat(e);
		// The compat record sets the PDF view as the event's source.
		recordCompat.setSource(this.mPDFView);

		this.accesibilityManager.sendAccessibilityEvent(e);
	}

	private String getPageText() {
		StringBuffer pageText = new StringBuffer();
		try {
			// Builds "Seite n von m." followed by the extracted page text; any exception keeps
			// whatever was appended so far, possibly an empty string.
			Page page = this.mPDFView.getDoc().getPage(this.mPDFView.getCurrentPage());
			pageText.append("Seite ");
			pageText.append(this.mPDFView.getCurrentPage());
			pageText.append(" von ");
			pageText.append(this.mPDFView.getDoc().getPageCount());
			pageText.append(".");
		    TextExtractor txt = new TextExtractor();
		    txt.begin(page);
		    pageText.append(txt.getAsText());
		} catch (Exception e) {
			//noop
		}
	    return pageText.toString();
	}

}
