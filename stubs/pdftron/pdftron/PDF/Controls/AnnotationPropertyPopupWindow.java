// Plain viewer stand-in for the PDF SDK: a row of colour fields for the next annotations; fill, thickness and opacity are fixed.
package pdftron.PDF.Controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Only the stroke colour can be picked; fill, opacity and thickness are fixed, and setInkTag and
 * prepareDismiss do nothing, unlike the SDK's window, which lets the user set these properties.
 */
public class AnnotationPropertyPopupWindow extends PopupWindow {

	private static final int[] FARBEN = { Color.RED, Color.BLUE, Color.rgb(0, 160, 0), Color.BLACK };
	private int farbe = Color.RED;
	private final int modus;

	public AnnotationPropertyPopupWindow(Context context, int modus) {
		super(context);
		this.modus = modus;
		int feld = (int) (48 * context.getResources().getDisplayMetrics().density);
		LinearLayout zeile = new LinearLayout(context);
		for (final int f : FARBEN) {
			View knopf = new View(context);
			knopf.setBackgroundColor(f);
			knopf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					farbe = f;
					dismiss();
				}
			});
			zeile.addView(knopf, new LinearLayout.LayoutParams(feld, feld));
		}
		setContentView(zeile);
		setWidth(feld * FARBEN.length);
		setHeight(feld);
		setFocusable(true);
	}

	public void prepareDismiss() {
	}

	public int getColor() {
		return farbe;
	}

	public int getFillColor() {
		return Color.TRANSPARENT;
	}

	/** Freehand draws thicker than shapes and text. */
	public float getThickness() {
		return modus == 7 ? 3 : 1;
	}

	public float getOpacity() {
		return 1;
	}

	public void setInkTag(String tag) {
	}

	public void show(View anker, int x, int y) {
		showAtLocation(anker, Gravity.TOP | Gravity.LEFT, x, y);
	}
}
