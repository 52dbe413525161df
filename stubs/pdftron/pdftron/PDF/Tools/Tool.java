// Plain viewer stand-in for the PDF SDK: a tool that pans pages or makes the annotation of its mode, with PDFBox, from a drag or a tap.
package pdftron.PDF.Tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;

import de.lanrito.android.gui.LanritoPDFViewCtrl;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;

import java.util.Calendar;
import java.util.UUID;

/**
 * Reacts only to the finger going down and coming up, so a shape or note appears only when the
 * finger lifts, with no preview during the drag as the SDK's tools give. Pan mode only turns pages
 * by a horizontal swipe.
 */
public class Tool implements ToolManager.Tool {

	protected final PDFViewCtrl ansicht;
	protected final ToolManager manager;
	private final int modus;
	private boolean gleicherModus;
	protected int farbe = Color.RED;
	protected int fuellung = Color.TRANSPARENT;
	protected float deckkraft = 1;
	protected float dicke = 1;
	private float startX, startY;

	Tool(PDFViewCtrl ansicht, ToolManager manager, int modus) {
		this.ansicht = ansicht;
		this.manager = manager;
		this.modus = modus;
	}

	@Override
	public int getMode() {
		return modus;
	}

	/** Keeps the tool after an annotation is made instead of going back to pan. */
	public void setForceSameNextToolMode(boolean gleich) {
		gleicherModus = gleich;
	}

	public void setupAnnotProperty(int farbe, float deckkraft, float dicke, int fuellung) {
		this.farbe = farbe;
		this.deckkraft = deckkraft;
		this.dicke = dicke;
		this.fuellung = fuellung;
	}

	/** Pan swipes to the next or previous page, and a tap at the top shows or hides the app's toolbar; 3 to 6 make their shape from a drag, 8 and 12 ask for the text on a tap. */
	boolean beruehrt(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startX = e.getX();
			startY = e.getY();
		} else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = e.getX() - startX, dy = e.getY() - startY;
			boolean gezogen = Math.hypot(dx, dy) > 10;
			if (modus == 1 && gezogen && Math.abs(dx) > Math.abs(dy)) {
				ansicht.setCurrentPage(ansicht.getCurrentPage() + (dx < 0 ? 1 : -1));
			} else if (modus == 1 && !gezogen && startY < ansicht.getHeight() / 6 && ansicht instanceof LanritoPDFViewCtrl) {
				((LanritoPDFViewCtrl) ansicht).topToolbarTriggered();
			} else if (modus >= 3 && modus <= 6 && gezogen) {
				double[] a = seitenPunkt(startX, startY), b = seitenPunkt(e.getX(), e.getY());
				form(a, b);
			} else if ((modus == 8 || modus == 12) && !gezogen) {
				textAbfragen(seitenPunkt(e.getX(), e.getY()));
			}
		}
		return true;
	}

	protected double[] seitenPunkt(float x, float y) {
		return ansicht.convScreenPtToPagePt(x, y, ansicht.getCurrentPage());
	}

	private void form(double[] a, double[] b) {
		PDAnnotationMarkup annot;
		if (modus == 3 || modus == 4) {
			PDAnnotationLine linie = new PDAnnotationLine();
			linie.setLine(new float[] { (float) a[0], (float) a[1], (float) b[0], (float) b[1] });
			if (modus == 4) linie.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
			annot = linie;
		} else {
			annot = modus == 5 ? new PDAnnotationSquare() : new PDAnnotationCircle();
			if (fuellung != Color.TRANSPARENT) ((PDAnnotationSquareCircle) annot).setInteriorColor(rgb(fuellung));
		}
		annot.setRectangle(rahmen(a[0], a[1], b[0], b[1], dicke * 5));
		anlegen(annot);
	}

	private void textAbfragen(final double[] punkt) {
		final DialogAnnotNote dialog = new DialogAnnotNote(ansicht.getContext(), "");
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int welcher) {
				PDAnnotationMarkup annot;
				if (modus == 12) {
					PDAnnotationFreeText text = new PDAnnotationFreeText();
					text.setDefaultAppearance(String.format("/Helv 12 Tf %s rg", farbwerte(farbe)));
					text.setRectangle(rahmen(punkt[0], punkt[1], punkt[0] + 200, punkt[1] - 40, 0));
					annot = text;
				} else {
					PDAnnotationText notiz = new PDAnnotationText();
					notiz.setName(PDAnnotationText.NAME_COMMENT);
					notiz.setRectangle(rahmen(punkt[0], punkt[1], punkt[0] + 20, punkt[1] - 20, 0));
					annot = notiz;
				}
				annot.setContents(dialog.getNote());
				anlegen(annot);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/** Puts the annotation with a closed popup on the current page, tells the view and goes back to pan unless told to stay. */
	protected void anlegen(PDAnnotationMarkup annot) {
		try {
			int seitenNr = ansicht.getCurrentPage();
			Page seite = ansicht.getDoc().getPage(seitenNr);
			annot.setColor(rgb(farbe));
			annot.setConstantOpacity(deckkraft);
			annot.setPrinted(true);
			annot.setAnnotationName(UUID.randomUUID().toString());
			annot.setModifiedDate(Calendar.getInstance());
			annot.setCreationDate(Calendar.getInstance());
			if (!(annot instanceof PDAnnotationFreeText) && !(annot instanceof PDAnnotationText)) {
				PDBorderStyleDictionary rand = new PDBorderStyleDictionary();
				rand.setWidth(dicke);
				annot.getCOSObject().setItem(COSName.BS, rand);
			}
			annot.constructAppearances(ansicht.getDoc().getPDDocument());
			Annot neu = new Annot(annot.getCOSObject(), ansicht.getDoc());
			seite.annotPushBack(neu);
			if (!(annot instanceof PDAnnotationFreeText)) {
				PDAnnotationPopup popup = new PDAnnotationPopup();
				PDRectangle r = annot.getRectangle();
				popup.setRectangle(new PDRectangle(r.getUpperRightX(), r.getUpperRightY() - 100, 200, 100));
				popup.setParent(annot);
				annot.setPopup(popup);
				seite.annotPushBack(new Annot(popup.getCOSObject(), ansicht.getDoc()));
			}
			ansicht.update(neu, seitenNr);
		} catch (PDFNetException e) {
			return;
		}
		if (!gleicherModus) manager.setTool(manager.createTool(1, null));
	}

	/** The rectangle around two points, widened by a margin. */
	protected static PDRectangle rahmen(double x1, double y1, double x2, double y2, double rand) {
		return new PDRectangle((float) (Math.min(x1, x2) - rand), (float) (Math.min(y1, y2) - rand),
				(float) (Math.abs(x2 - x1) + 2 * rand), (float) (Math.abs(y2 - y1) + 2 * rand));
	}

	protected static PDColor rgb(int farbe) {
		return new PDColor(new float[] { Color.red(farbe) / 255f, Color.green(farbe) / 255f, Color.blue(farbe) / 255f }, PDDeviceRGB.INSTANCE);
	}

	private static String farbwerte(int farbe) {
		return (Color.red(farbe) / 255f) + " " + (Color.green(farbe) / 255f) + " " + (Color.blue(farbe) / 255f);
	}
}
