// Plain viewer stand-in for the PDF SDK: the freehand tool, which collects strokes from the touches and makes an ink annotation, with PDFBox.
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;

import java.util.ArrayList;
import java.util.List;

/**
 * Strokes are collected from touch events but nothing is drawn on screen until commitAnnotation
 * has made the ink annotation, unlike the SDK's freehand tool, which shows each stroke while it is
 * drawn.
 */
public class FreehandCreate extends Tool {

	public interface FreehandCreateListener {
		void strokeAdded();
	}

	/** Strokes in page space, x,y pairs. */
	private final List<float[]> striche = new ArrayList<>();
	private final List<float[]> rueckgaengig = new ArrayList<>();
	private List<Float> strich;
	private boolean mehrereStriche;
	private FreehandCreateListener zuhoerer;

	FreehandCreate(PDFViewCtrl ansicht, ToolManager manager) {
		super(ansicht, manager, 7);
	}

	/** Without it each stroke becomes an annotation of its own. */
	public void setMultiStrokeMode(boolean mehrere) {
		mehrereStriche = mehrere;
	}

	public void setListener(FreehandCreateListener zuhoerer) {
		this.zuhoerer = zuhoerer;
	}

	@Override
	boolean beruehrt(MotionEvent e) {
		double[] p = seitenPunkt(e.getX(), e.getY());
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) strich = new ArrayList<>();
		if (strich == null) return true;
		strich.add((float) p[0]);
		strich.add((float) p[1]);
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			float[] fertig = new float[strich.size()];
			for (int i = 0; i < fertig.length; i++) fertig[i] = strich.get(i);
			striche.add(fertig);
			rueckgaengig.clear();
			strich = null;
			if (zuhoerer != null) zuhoerer.strokeAdded();
			if (!mehrereStriche) commitAnnotation();
		}
		return true;
	}

	public boolean canUndoStroke() {
		return !striche.isEmpty();
	}

	public boolean canRedoStroke() {
		return !rueckgaengig.isEmpty();
	}

	public void undoStroke() {
		if (canUndoStroke()) rueckgaengig.add(striche.remove(striche.size() - 1));
	}

	public void redoStroke() {
		if (canRedoStroke()) striche.add(rueckgaengig.remove(rueckgaengig.size() - 1));
	}

	public void erasePaths() {
		striche.clear();
		rueckgaengig.clear();
	}

	/** Makes one ink annotation of all strokes on the current page. */
	public void commitAnnotation() {
		if (striche.isEmpty()) return;
		float[] r = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (float[] s : striche) {
			for (int i = 0; i + 1 < s.length; i += 2) {
				r[0] = Math.min(r[0], s[i]);
				r[1] = Math.min(r[1], s[i + 1]);
				r[2] = Math.max(r[2], s[i]);
				r[3] = Math.max(r[3], s[i + 1]);
			}
		}
		PDAnnotationInk ink = new PDAnnotationInk();
		ink.setInkList(striche.toArray(new float[0][]));
		ink.setRectangle(rahmen(r[0], r[1], r[2], r[3], dicke));
		erasePaths();
		anlegen(ink);
	}
}
