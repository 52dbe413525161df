/*
 * Builds its screen in code: an SQL field prefilled with a query listing all tables, a button, and
 * selectable text inside a scroll view. A click sends the field's text through the
 * PersistanceManager singleton. It then writes a header of column names, rows with cells joined by
 * " | ", and a row count.
 */
package de.lanrito.android.business.persistance;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Debug view of the database: runs an SQL query through PersistanceManager.query and shows the
 * result as text, one row a line.
 */
public class DebugActivity extends Activity {

	/**
	 * Set in onCreate and read later by the click listener.
	 */
	private EditText sql;
	private TextView result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sql = new EditText(this);
		sql.setHint("SQL");
		sql.setText("SELECT name FROM sqlite_master WHERE type='table'");
		layout.addView(sql);
		Button button = new Button(this);
		button.setText("Ausführen");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The query runs inside the click handler, and its text replaces the previous
				// output.
				result.setText(query(sql.getText().toString()));
			}
		});
		layout.addView(button);
		// Created after the listener is set, which works because the listener reads this field
		// only when clicked.
		result = new TextView(this);
		result.setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(result);
		layout.addView(scroll);
		setContentView(layout);
	}

	private String query(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			Cursor cursor = PersistanceManager.getInstance().query(text);
			// The header line comes first, e.g. "name" for the default query.
			sb.append(android.text.TextUtils.join(" | ", cursor.getColumnNames())).append('\n');
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Blob cells show as a placeholder rather than their content.
					sb.append(i > 0 ? " | " : "").append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "[BLOB]" : cursor.getString(i));
				}
				sb.append('\n');
			}
			sb.append(cursor.getCount()).append(" Zeile(n)");
			cursor.close();
		} catch (Exception e) {
			// Any exception appends its message after whatever output was already built.
			sb.append("Fehler: ").append(e.getMessage());
		}
		return sb.toString();
	}

}
