/*
 * Animation callback that chains two animations: when the current one ends, it starts the stored
 * next AlphaAnimation on the same view.
 */
package de.lanrito.android.gui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class ShowNextAnimationListener implements Animation.AnimationListener {
	
	final BookmarkDialog dialog;
	final View view;
	final AlphaAnimation nextAnimation;

	ShowNextAnimationListener(BookmarkDialog dialog, View view, AlphaAnimation nextAnimation) {
		this.dialog = dialog;
		this.view = view;
		this.nextAnimation = nextAnimation;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Chaining from the end callback lets the second animation begin only after the first one
		// has fully finished.
		view.startAnimation(nextAnimation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
	
}
