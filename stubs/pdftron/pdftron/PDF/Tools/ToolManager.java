// Plain viewer stand-in for the PDF SDK: keeps the current tool and hands it the view's touches.
package pdftron.PDF.Tools;

import android.view.MotionEvent;
import android.view.View;

import com.pdftron.pdf.PDFViewCtrl;

public class ToolManager implements View.OnTouchListener {

	/** Modes: 1 pan, 3 line, 4 arrow, 5 rectangle, 6 oval, 7 freehand, 8 sticky note, 12 free text. */
	public interface Tool {
		int getMode();
	}

	private final PDFViewCtrl ansicht;
	private Tool werkzeug;
	private boolean nurLesen;

	public ToolManager(PDFViewCtrl ansicht) {
		this.ansicht = ansicht;
		this.werkzeug = createTool(1, null);
	}

	public void setReadOnly(boolean nurLesen) {
		this.nurLesen = nurLesen;
	}

	public Tool createTool(int modus, Tool bisher) {
		return modus == 7 ? new FreehandCreate(ansicht, this) : new pdftron.PDF.Tools.Tool(ansicht, this, modus);
	}

	public void setTool(Tool werkzeug) {
		this.werkzeug = werkzeug;
	}

	public Tool getTool() {
		return werkzeug;
	}

	/**
	 * This stub shows nothing here; the SDK briefly shows the current page number over the view.
	 */
	public void showTransientPageNumber() {
	}

	/** Read-only views only pan. */
	@Override
	public boolean onTouch(View v, MotionEvent ereignis) {
		if (nurLesen && werkzeug.getMode() != 1) werkzeug = createTool(1, null);
		return ((pdftron.PDF.Tools.Tool) werkzeug).beruehrt(ereignis);
	}
}
