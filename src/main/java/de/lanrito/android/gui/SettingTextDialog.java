/*
 * Shows a dialog with one text field prefilled from a given TextView. On Ok the edited text is
 * written back into that TextView and the optional listener is notified; Abbrechen closes it
 * without changes.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.lanrito.android.R;

public class SettingTextDialog extends AlertDialog {

    public interface OnChangeListener
    {
        public void onChange ();
    }

    public SettingTextDialog (final Context context, String title, final TextView parent, int inputType, final OnChangeListener listener)
    {
        super (context);
        View view = getLayoutInflater ().inflate (R.layout.setting_text_dialog, null);
        final EditText editText = (EditText) view.findViewById (R.id.setting_text);
        editText.setInputType (inputType);
        editText.setText (parent.getText ().toString ());
        // Selecting all lets the user replace the old value just by typing.
        editText.selectAll ();
        setTitle (title);
        setView (view);

        setButton (AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener ()
        {
            public void onClick (DialogInterface dialog, int id)
            {
                parent.setText (editText.getText ().toString ());
                // The listener may be null; then only the TextView is updated.
                if (listener != null)
                    listener.onChange ();
            }
        });
        setButton (AlertDialog.BUTTON_NEGATIVE, "Abbrechen", (DialogInterface.OnClickListener) null);
    }
};
