/*
 * Builds an alert dialog with a vertical layout holding the message text, a horizontal progress
 * bar and a text for the current value, plus one negative button. The two setters post their work
 * to a Handler on the main looper. Callers on background threads can therefore report progress
 * without touching views directly, and updates are applied in the order they were posted.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog with message, bar, value text and a cancel button; the progress setters may be
 * called from any thread.
 */
public class ProgressDialog extends AlertDialog {

	private ProgressBar bar;
	private TextView value;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
		super(context);
		// Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding on each side.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets setProgress take a plain percentage.
		bar.setMax(100);
		layout.addView(bar);
		value = new TextView(context);
		layout.addView(value);
		setTitle(title);
		setView(layout);
		// The back key and outside touches do not dismiss the dialog, so the negative button is
		// the only way to cancel.
		setCancelable(false);
		setButton(BUTTON_NEGATIVE, "Abbrechen", cancelListener);
	}

	public void setProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				bar.setProgress(percent);
			}
		});
	}

	public void setProgressValue(final String text) {
		handler.post(new Runnable() {
			public void run() {
				value.setText(text);
			}
		});
	}

}
