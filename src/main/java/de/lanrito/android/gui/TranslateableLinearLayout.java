/*
 * Lets the layout's horizontal translation be read and set as a fraction of its own width instead
 * of in pixels.
 */
package de.lanrito.android.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TranslateableLinearLayout extends LinearLayout {

	public TranslateableLinearLayout(Context context) {
		super(context);
	}

	public TranslateableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TranslateableLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With width 400 and translation 200, this returns 0.5; at width 0, the float division gives
	 * NaN or infinity.
	 */
	public float getXTransition() {
		return getTranslationX() / getWidth();
	}

	/**
	 * Inverse of getXTransition: 0.5 at width 400 shifts the layout by 200 pixels.
	 */
	public void setXTransition(float value) {
		setTranslationX(value * getWidth());
	}
}
