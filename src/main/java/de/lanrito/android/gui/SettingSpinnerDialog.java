/*
 * An alert dialog with a spinner over any adapter, optionally preselected. Ok writes the choice
 * into a target text view and reports it to a listener; either can be null.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanrito.android.R;

public class SettingSpinnerDialog<E> extends AlertDialog {

	public interface OnChangeListener<E> {
		void onChange(E choice);
	}

	protected SettingSpinnerDialog(Context context, String title, String message, final TextView targetView, E checked,
			final ArrayAdapter<E> adapter, final OnChangeListener<E> listener) {
		super(context);
		View view = getLayoutInflater().inflate(R.layout.setting_spinner_dialog, null);
		final Spinner spinner = (Spinner)view.findViewById(R.id.setting_spinner);
		spinner.setAdapter(adapter);
		// The preselection is looked up through the adapter's getPosition.
		if(checked != null) {
			spinner.setSelection(adapter.getPosition(checked));
		}
		setTitle(title);
		// Null or empty messages are skipped so the dialog shows only the title and spinner.
		if(message != null && message.length() > 0)
			setMessage(message);
		setView(view);
		setButton(BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(targetView != null)
					targetView.setText((String) spinner.getSelectedItem());
				if(listener != null)
					listener.onChange((E) spinner.getSelectedItem());
			}
		});
		// Cancel closes without touching the target view or calling the listener.
		setButton(BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener)null);
	}
}
