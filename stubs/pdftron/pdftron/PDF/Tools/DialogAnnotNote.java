// Plain viewer stand-in for the PDF SDK: a dialog with one text box for an annotation's note.
package pdftron.PDF.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class DialogAnnotNote extends AlertDialog {

	private final EditText textfeld;

	public DialogAnnotNote(Context context, String notiz) {
		super(context);
		textfeld = new EditText(context);
		textfeld.setText(notiz);
		setView(textfeld);
	}

	public String getNote() {
		return textfeld.getText().toString();
	}

	public EditText getTextBox() {
		return textfeld;
	}
}
