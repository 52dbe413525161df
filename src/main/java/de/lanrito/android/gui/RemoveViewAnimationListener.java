/*
 * Animation callback that removes a given overlay view from the dialog's PDF viewer once its
 * animation finishes.
 */
package de.lanrito.android.gui;

import android.view.View;
import android.view.animation.Animation;

class RemoveViewAnimationListener implements Animation.AnimationListener {
	
	final BookmarkDialog dialog;
	final View view;
	
	RemoveViewAnimationListener(BookmarkDialog dialog, View view) {
		this.dialog = dialog;
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Skipped when the dialog has no viewer yet, which is the case before show() has run.
		if(dialog.pdfViewer != null) {
			dialog.pdfViewer.removeView(view);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
}
