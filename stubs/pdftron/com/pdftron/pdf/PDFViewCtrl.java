// Plain viewer stand-in for the PDF SDK: holds the document and the current page, draws the page outline and hands touches to the tools.
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdftron.PDF.Tools.ToolManager;

/**
 * Keeps a document, a current page, a view mode and per-page selections, and draws only the
 * outline of the current page's crop box, fitted by the view mode. Unlike the SDK's viewer, it
 * renders no page content, and the presentation-mode, caching, thumbnail and lifecycle calls do
 * nothing.
 */
public class PDFViewCtrl extends ViewGroup {

	public enum PageViewMode { FIT_PAGE, FIT_WIDTH, FIT_HEIGHT, ZOOM }

	public enum PagePresentationMode { SINGLE, SINGLE_CONT, FACING, FACING_CONT }

	public enum PageChangeState { BEGIN, ONGOING, END }

	public interface PageChangeListener {
		void onPageChange(int oldPage, int curPage, PageChangeState state);
	}

	/** The quads selected on one page, 8 numbers each. */
	public static class Selection {
		private final double[] quads;

		Selection(double[] quads) {
			this.quads = quads;
		}

		public double[] getQuads() {
			return quads;
		}
	}

	private PDFDoc dokument;
	private int aktuelleSeite;
	private PageViewMode ansicht = PageViewMode.FIT_PAGE;
	private ToolManager werkzeuge;
	private final List<PageChangeListener> zuhoerer = new ArrayList<>();
	private final Map<Integer, double[]> auswahl = new HashMap<>();
	private final Paint stift = new Paint();

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		stift.setStyle(Paint.Style.STROKE);
		stift.setColor(Color.DKGRAY);
	}

	/** Children keep the frames their owners give them. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void setDoc(PDFDoc doc) throws PDFNetException {
		dokument = doc;
		aktuelleSeite = doc.getPageCount() > 0 ? 1 : 0;
		invalidate();
	}

	public PDFDoc getDoc() {
		return dokument;
	}

	public void closeDoc() {
		dokument = null;
		aktuelleSeite = 0;
		auswahl.clear();
		invalidate();
	}

	public int getPageCount() {
		return dokument == null ? 0 : dokument.getPDDocument().getNumberOfPages();
	}

	public int getCurrentPage() {
		return aktuelleSeite;
	}

	/** Tells the listeners of the change; false for a page outside the document. */
	public boolean setCurrentPage(int seite) {
		if (seite < 1 || seite > getPageCount()) return false;
		int alt = aktuelleSeite;
		aktuelleSeite = seite;
		invalidate();
		for (PageChangeListener l : new ArrayList<>(zuhoerer)) {
			l.onPageChange(alt, seite, PageChangeState.END);
		}
		return true;
	}

	public void addPageChangeListener(PageChangeListener l) {
		zuhoerer.add(l);
	}

	public PageViewMode getPageViewMode() {
		return ansicht;
	}

	public void setPageViewMode(PageViewMode modus) {
		ansicht = modus;
		invalidate();
	}

	public void setPagePresentationMode(PagePresentationMode modus) {
	}

	public void setProgressiveRendering(boolean an, int anfang, int abstand) {
	}

	public void setRenderedContentCacheSize(long mb) throws PDFNetException {
	}

	public void setupThumbnails(boolean a, boolean b, boolean c, int d, long e, double f) throws PDFNetException {
	}

	public ToolManager getToolManager() {
		return werkzeuge;
	}

	public void setToolManager(ToolManager werkzeuge) {
		this.werkzeuge = werkzeuge;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ereignis) {
		return werkzeuge != null && dokument != null && werkzeuge.onTouch(this, ereignis) || super.onTouchEvent(ereignis);
	}

	/**
	 * Both update methods only schedule a redraw of the outline; no annotation or region is
	 * re-rendered as in the SDK.
	 */
	public void update(Annot annot, int seite) throws PDFNetException {
		invalidate();
	}

	public void update(Rect bereich) throws PDFNetException {
		invalidate();
	}

	/**
	 * The cancel flag is ignored, because there are no rendering threads to stop, so this only
	 * takes the document's lock.
	 */
	public void docLock(boolean abbrechen) throws PDFNetException {
		if (dokument != null) dokument.lock();
	}

	public void docUnlock() {
		try {
			if (dokument != null) dokument.unlock();
		} catch (PDFNetException e) {
		}
	}

	/** Goes to the page of a GoTo action. */
	public void executeAction(Action aktion) throws PDFNetException {
		if (aktion.isValid() && aktion.getType() == Action.e_GoTo && aktion.getDest().isValid()) {
			setCurrentPage(aktion.getDest().getPage().getIndex());
		}
	}

	/** Keeps the quads of all entries, page by page; true if there are any. */
	public boolean selectWithHighlights(Highlights highlights) {
		highlights.begin(dokument);
		for (; highlights.hasNext(); highlights.next()) {
			double[] alt = auswahl.containsKey(highlights.getCurrentPageNumber()) ? auswahl.get(highlights.getCurrentPageNumber()) : new double[0];
			double[] neu = highlights.getCurrentQuads();
			double[] alle = new double[alt.length + neu.length];
			System.arraycopy(alt, 0, alle, 0, alt.length);
			System.arraycopy(neu, 0, alle, alt.length, neu.length);
			auswahl.put(highlights.getCurrentPageNumber(), alle);
		}
		invalidate();
		return !auswahl.isEmpty();
	}

	public boolean hasSelectionOnPage(int seite) {
		return auswahl.containsKey(seite);
	}

	public Selection getSelection(int seite) {
		return new Selection(auswahl.containsKey(seite) ? auswahl.get(seite) : new double[0]);
	}

	public void clearSelection() {
		auswahl.clear();
		invalidate();
	}

	/** Page point (PDF user space, y up) to view point (y down); the page is fitted into the view by the view mode. */
	public double[] convPagePtToScreenPt(double x, double y, int seite) {
		double[] m = abbildung(seite);
		return new double[] { m[1] + (x - m[3]) * m[0], m[2] + (m[4] - y) * m[0] };
	}

	public double[] convScreenPtToPagePt(double x, double y, int seite) {
		double[] m = abbildung(seite);
		return new double[] { m[3] + (x - m[1]) / m[0], m[4] - (y - m[2]) / m[0] };
	}

	/** Scale, view x and y of the page's upper left corner, and that corner in page space. */
	private double[] abbildung(int seite) {
		if (dokument == null || seite < 1 || seite > getPageCount()) return new double[] { 1, 0, 0, 0, 0 };
		PDRectangle r = dokument.getPDDocument().getPage(seite - 1).getCropBox();
		double breite = getWidth() / r.getWidth(), hoehe = getHeight() / r.getHeight();
		double masstab = getWidth() == 0 || getHeight() == 0 ? 1 : ansicht == PageViewMode.FIT_WIDTH ? breite
				: ansicht == PageViewMode.FIT_HEIGHT ? hoehe : Math.min(breite, hoehe);
		return new double[] { masstab, Math.max(0, (getWidth() - r.getWidth() * masstab) / 2),
				Math.max(0, (getHeight() - r.getHeight() * masstab) / 2), r.getLowerLeftX(), r.getUpperRightY() };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (aktuelleSeite < 1 || aktuelleSeite > getPageCount()) return;
		PDRectangle r = dokument.getPDDocument().getPage(aktuelleSeite - 1).getCropBox();
		double[] oben = convPagePtToScreenPt(r.getLowerLeftX(), r.getUpperRightY(), aktuelleSeite);
		double[] unten = convPagePtToScreenPt(r.getUpperRightX(), r.getLowerLeftY(), aktuelleSeite);
		canvas.drawRect((float) oben[0], (float) oben[1], (float) unten[0] - 1, (float) unten[1] - 1, stift);
	}

	public void destroy() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void purgeMemory() {
	}
}
