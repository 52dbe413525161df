/*
 * A PDFViewCtrl subclass that records when annotations change and passes that, together with tool,
 * stroke and toolbar events, to a single AnnotsChangedListener, whenever one was given. It paints
 * its own translucent highlight on top of the rendered page: the highlight methods store a page
 * plus either a page-space rectangle or a library selection, and onDraw converts these to canvas
 * coordinates. It can ask, once, whether freehand marks should be used for the current Mandant,
 * and switches tools if the user declines. When a document is set, it also fills a shared slider
 * thumbnail cache with gray placeholders, and it reports the current page's text to accessibility
 * services.
 */
package de.lanrito.android.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityRecordCompat;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Highlights;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.TextExtractor;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import pdftron.PDF.Tools.FreehandCreate;
import pdftron.PDF.Tools.ToolManager;

public class LanritoPDFViewCtrl extends PDFViewCtrl implements FreehandCreate.FreehandCreateListener{

    /**
     * Dirty flag: set by both update overrides and cleared only through setAnnotsChanged(false).
     */
    private boolean annotsChanged = false;
    /**
     * Page that carries the current highlight; -1 means none, and onDraw paints only while it is 0
     * or more.
     */
    private int currentSelectionPage = -1;
    /**
     * Reused by onDraw on every frame so drawing allocates no rectangles.
     */
    private RectF sumRect;
    private RectF currRect;
    private RectF currRectExp;
    /**
     * Translucent blue fill with alpha 96 of 255, so text under a highlight stays readable.
     */
    private Paint mPaint;
    /**
     * Page-space bounds of a rectangle highlight, read only while hasRectSelection is true.
     */
    private double selLeft;
    private double selTop;
    private double selRight;
    private double selBottom;
    /**
     * Selects the onDraw branch: the stored rectangle when true, otherwise the library selection
     * on currentSelectionPage.
     */
    private boolean hasRectSelection = false;
    /**
     * One gray bitmap shared by every slot of the slider cache built in setDoc.
     */
    public static BitmapDrawable thumb_drawable_dummy;
    private LanritoPDFViewCtrl.AnnotsChangedListener listener;
    private AccessibilityManager accesibilityManager;
    /**
     * One-shot gate: showFreehandMsg clears it before showing the dialog, so the question is asked
     * at most once unless re-enabled.
     */
    private boolean showFreehandMsg = true;
    /**
     * Tri-state answer: null while the dialog is open, then true or false; volatile because a
     * background task polls it.
     */
    private volatile Boolean useFreehand = null;

    public LanritoPDFViewCtrl(Context context,AttributeSet attrs, LanritoPDFViewCtrl.AnnotsChangedListener listener){
        super(context, attrs);
        init(listener);
    }

    @SuppressLint("NewApi")
    private void init(AnnotsChangedListener listener) {
        accesibilityManager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Announces only at the END state, so one page change yields one announcement instead of
        // one per intermediate state.
        addPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChange(int old_page, int cur_page, PageChangeState state) {
                if(state == PageChangeState.END) {
                    announceForAccessibilityCompat(getPageText());
                }
            }
        });

        this.listener = listener;
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setColor(Color.argb(96, 32, 32, 255));
    	mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	mPaint.setStrokeWidth(10f);

    	sumRect = new RectF();
    	currRect = new RectF();
    	currRectExp = new RectF();
    }

    public void initScrollbars(TypedArray typedArray) {
    }

    @Override
    public void update(Annot annot, int pageNum) throws PDFNetException{
        // The listener receives the current page, not pageNum, because notifyListener always reads
        // getCurrentPage().
        super.update(annot, pageNum);
        annotsChanged = true;
        notifyListener();
    }

    @Override
    public void update(Rect rect) throws PDFNetException{
        super.update(rect);
        annotsChanged = true;
        notifyListener();
    }

	/**
	 * The listener is notified before the flag is stored, so a listener that calls annotsChanged()
	 * during the callback still sees the old value.
	 */
	public void setAnnotsChanged(boolean ac){
        if(ac)
            notifyListener();
		annotsChanged = ac;
	}

    /**
     * true if annotations changed in this View
     */
	public boolean annotsChanged() {
		return annotsChanged;
	}

    public void setShowFreehandMsg(boolean showMsg){
        showFreehandMsg = showMsg;
    }

    public void showFreehandMsg(){
        if(!showFreehandMsg) return;
        Mandant current = PersistanceManager.getInstance().getCurrentMandant();
        // Continues only for a Mandant on SERVER_VERSION_3 with an API level below 5; otherwise
        // the flag stays set and nothing is shown.
        if(current.getServerVersion() != LanritoApplication.SERVER_VERSION_3 || current.getApiLevel() >= 5) return;

        showFreehandMsg = false;
        // Reset to null so the background task below waits for this dialog's answer rather than an
        // earlier one.
        useFreehand = null;
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("Funktion eingeschränkt")
                .setMessage("Freihandmarkierungen können bei diesem Mandanten derzeit nicht in LANRITO net dargestellt werden, sondern nur auf dem Gerät. Möchten Sie sie trotzdem verwenden?")
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useFreehand = false;
                    }
                })
                .setPositiveButton("Verwenden", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useFreehand = true;
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Buttons close the dialog after their onClick runs, so this only fills in false
                // when it was dismissed without a button, e.g. by Back.
                if(useFreehand == null)
                    useFreehand = false;
            }
        });
        dialog.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while(useFreehand == null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread; declining tells the listener and replaces the active tool
                // with the one ToolManager creates for mode 1.
                if(!useFreehand){
                    if(listener != null)
                        listener.freehandClosed();
                    ToolManager tm = (ToolManager) LanritoPDFViewCtrl.this.getToolManager();
                    tm.setTool(tm.createTool(1, null));
                }
            }
        }.execute();
    }

    public void highlight(int pageno, Highlights hs) {
		clearSelection();
		// currentSelectionPage changes only if the library reports a successful selection;
		// otherwise it keeps its previous value.
		if(super.selectWithHighlights(hs))
			currentSelectionPage = pageno;
	}

    /**
     * Stores the rectangle without invalidating, so it appears on the next redraw; clearHighlights
     * is the path that forces one.
     */
    public void highlight(int pageno, double l, double t, double r, double b) {
		clearSelection();
		selLeft = l;
		selTop = t;
		selRight = r;
		selBottom = b;
		hasRectSelection = true;
		currentSelectionPage = pageno;
	}

    public void clearHighlights() {
        clearSelection();
        currentSelectionPage = -1;
        super.invalidate();
    }

	@Override
	public void setDoc(PDFDoc doc) {
		try {
			super.setDoc(doc);
            
            try{
            	// Thumbnail size comes from integer resources; any failure in this block closes
            	// the document again.
            	int width = super.getResources().getInteger(de.lanrito.android.R.integer.pdf_slider_thumb_width);
                int height = super.getResources().getInteger(de.lanrito.android.R.integer.pdf_slider_thumb_height);
                int pages = doc.getPageCount();

                // Builds the cache only when none exists, giving one slot per page, all pointing
                // at the same gray RGB_565 drawable.
                if(PersistanceManager.getInstance().getCurrentSliderCache() == null) {
                    BitmapDrawable[] drawables = new BitmapDrawable[pages];
                    Bitmap dummy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    dummy.eraseColor(Color.GRAY);
                    thumb_drawable_dummy = new BitmapDrawable(dummy);
                    for (int i = 0; i < pages; i++) {
                        drawables[i] = thumb_drawable_dummy;
                    }
                    PersistanceManager.getInstance().setCurrentSliderCache(drawables);
                }
            } catch (Exception e) {
            	super.closeDoc();
            }
        } catch (com.pdftron.common.PDFNetException e) {
		}
	}

    @Override public void clearSelection()   {
		super.clearSelection();
		// Clears the rectangle mode as well, but currentSelectionPage is kept; clearHighlights
		// resets that.
		hasRectSelection = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(currentSelectionPage >= 0 ){ //only draw while a highlight is set
            // The canvas is translated by the view's scroll position, so converted screen points
            // get the scroll offset added to land in canvas coordinates.
            float offset_x = super.getScrollX();
            float offset_y = super.getScrollY();
			float right;
            float left;
            float top;
            float bottom;
			if(hasRectSelection){
                double[] convert = super.convPagePtToScreenPt(selLeft, selBottom, currentSelectionPage);
                left = (float)convert[0]+offset_x;
                top = (float)convert[1]+offset_y;
                convert = super.convPagePtToScreenPt(selRight, selTop, currentSelectionPage);
                right = (float)convert[0]+offset_x;
                bottom = (float)convert[1]+offset_y;
                sumRect.left = left;
                sumRect.top = top;
                sumRect.right = right;
                sumRect.bottom = bottom;
                canvas.drawRect(sumRect, mPaint);
            }else if(super.hasSelectionOnPage(currentSelectionPage)){
                Selection sel = super.getSelection(currentSelectionPage);
                double[] points = sel.getQuads();

                // Each quad is 8 doubles (four x,y corners); fewer than 8 values means nothing to
                // draw.
                if (points.length/8 != 0){  //at least one quad
                    double[] convert = null;
                    // j restarts at 0 for every quad and walks its four x,y pairs; the i + 8 bound
                    // ignores a trailing partial group, e.g. 20 values give quads at i = 0 and 8
                    // only.
                    for (int i=0, j=0; i + 8 <= points.length ; i+=8, j=0){
                    	convert = super.convPagePtToScreenPt(points[i+j++], points[i+j++], currentSelectionPage);
                        left = (float)convert[0]+offset_x;
                        top = (float)convert[1]+offset_y;
                        right = left;
                        bottom = top;
                        convert = super.convPagePtToScreenPt(points[i+j++], points[i+j++], currentSelectionPage);
                        left = Math.min(left, (float)convert[0]+offset_x );
                        top = Math.min(top, (float)convert[1]+offset_y );
                        right = Math.max(right, (float)convert[0]+offset_x );
                        bottom = Math.max(bottom, (float)convert[1]+offset_y );
                        convert = super.convPagePtToScreenPt(points[i+j++], points[i+j++], currentSelectionPage);
                        left = Math.min(left, (float)convert[0]+offset_x );
                        top = Math.min(top, (float)convert[1]+offset_y );
                        right = Math.max(right, (float)convert[0]+offset_x );
                        bottom = Math.max(bottom, (float)convert[1]+offset_y );
                        convert = super.convPagePtToScreenPt(points[i+j++], points[i+j++], currentSelectionPage);
                        left = Math.min(left, (float)convert[0]+offset_x );
                        top = Math.min(top, (float)convert[1]+offset_y );
                        right = Math.max(right, (float)convert[0]+offset_x );
                        bottom = Math.max(bottom, (float)convert[1]+offset_y );

                        // currRect is the bounding box of the quad's four corners, since quads can
                        // be rotated or unordered.
                        currRect.left = left;
                        currRect.top = top;
                        currRect.right = right;
                        currRect.bottom = bottom;

                        //expand by 10px to make everything into one rect if next word ist only 1 word to the right
                        currRectExp.left = left - 10;
                        currRectExp.top = top;
                        currRectExp.right = right + 10;
                        currRectExp.bottom = bottom;

                        // The first quad seeds the running rectangle that later quads on the same
                        // line merge into.
                        if (i==0){
                            sumRect.left = left;
                            sumRect.top = top;
                            sumRect.right = right;
                            sumRect.bottom = bottom;
                        }else{
                            // Example: sumRect spans x 100 to 150 and the next word starts at 158;
                            // expanded by 10 it starts at 148, overlaps, and is merged. A word on
                            // the next line does not overlap vertically, so the finished line is
                            // drawn and restarted.
                            if(RectF.intersects(currRectExp, sumRect)){
                                sumRect.union(currRect);
                            }
                            else{ //new line
                                //old sumrect to canvas, reset sumrect
                                canvas.drawRect(sumRect, mPaint);
                                sumRect.left = currRect.left;
                                sumRect.top = currRect.top;
                                sumRect.right = currRect.right;
                                sumRect.bottom = currRect.bottom;
                            }
                        }
                    }
                    // Draws the last accumulated line, which the loop never reaches.
                    canvas.drawRect(sumRect, mPaint);
                }
            }
		}
	}

    @SuppressLint("NewApi")
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Page text is added only once a document is loaded, since getPageText reads from it.
        if(getDoc() != null) {
            event.getText().add(getPageText());
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @SuppressLint("NewApi")
    private void announceForAccessibilityCompat(CharSequence str) {
        // Nothing is built or sent while accessibility is off.
        if (!accesibilityManager.isEnabled()) {
            return;
        }
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);

        e.getText().add(str);

        e.setEnabled(super.isEnabled());
        e.setClassName(getClass().getName());
        e.setPackageName(getContext().getPackageName());

        // The compat wrapper is used only to set this view as the event's source.
        AccessibilityRecordCompat record = new AccessibilityRecordCompat(e);
        record.setSource(this);
        //announce
        accesibilityManager.sendAccessibilityEvent(e);
    }

    @SuppressLint("NewApi")
    private String getPageText(){
        // Example result for page 3 of 10: "Seite 3 von 10." directly followed by the page's
        // extracted text, with no separator.
        StringBuffer out = new StringBuffer();

        try {
            Page page = getDoc().getPage(getCurrentPage());
            out.append("Seite ");
            out.append(getCurrentPage());
            out.append(" von ");
            out.append(getDoc().getPageCount());
            out.append(".");
            TextExtractor txtExtractor = new TextExtractor();
            txtExtractor.begin(page);
            out.append(txtExtractor.getAsText());
        }catch(Exception e){

        }
        return out.toString();
    }

    /**
     * Callbacks this view forwards; onAnnotsChanged receives the page showing at the time, not
     * necessarily the edited one.
     */
    public static interface AnnotsChangedListener{
        public void onAnnotsChanged(int pageNum);
        public void toolCreated(int toolMode);
        public void strokeAdded();
        public void freehandClosed();

        public void topToolbarTriggered();
    }

    /**
     * All forwarding methods do nothing when no listener was given.
     */
    public void notifyListener(){
        if(listener != null)
            listener.onAnnotsChanged(getCurrentPage());
    }

    public void toolCreated(int toolMode) {
        if(listener != null)
            listener.toolCreated(toolMode);
    }

    /**
     * Called through FreehandCreate.FreehandCreateListener for each finished stroke and passed on
     * unchanged.
     */
    @Override
    public void strokeAdded() {
        if(listener != null)
            listener.strokeAdded();

    }

    public void topToolbarTriggered() {
        if(listener != null)
            listener.topToolbarTriggered();
    }
}
