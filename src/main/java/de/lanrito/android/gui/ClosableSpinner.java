/*
 * Spinner whose open drop-down can be closed from code, for example by an owning screen.
 */
package de.lanrito.android.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ClosableSpinner extends Spinner {

	public ClosableSpinner(Context context) {
		super(context);
	}
	
	public ClosableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public ClosableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Calls the superclass detach handler directly; Spinner's detach handling dismisses its popup.
	 */
	public void dismiss() {
		super.onDetachedFromWindow();
	}

}
