// Plain viewer stand-in for the PDF SDK: the flashing of a view that marks an annotation.
package pdftron.PDF.Controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnnotationDialogFragment {

	public static Animator createAlphaAnimator(View v, Animator.AnimatorListener zuhoerer) {
		ObjectAnimator blinken = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f, 0f, 1f, 0f);
		blinken.setDuration(1500);
		blinken.addListener(zuhoerer);
		return blinken;
	}
}
