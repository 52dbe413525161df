/*
 * Screen for viewing the in-memory log kept by Logger, with buttons to reload it, copy it to the
 * clipboard and clear it. The text is also reloaded in onResume, so lines logged while the screen
 * was hidden appear when it returns.
 */
package de.lanrito.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LogActivity extends Activity {
    TextView logText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log);

        logText = (TextView) findViewById(R.id.logText);
        // Lets the text view scroll on its own so all of the up to 1000 log lines can be read.
        logText.setMovementMethod(new ScrollingMovementMethod());

        Button refreshBtn = (Button) findViewById(R.id.refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logText.setText(Logger.getInnerLog());
            }

        });

        Button copyBtn = (Button) findViewById(R.id.copy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            // Looked up once, when the listener is created in onCreate.
            private ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            @Override
            public void onClick(View v) {
                // Copies the text currently shown, which may lag the buffer until refresh is
                // pressed.
                ClipData clip = ClipData.newPlainText("Version", logText.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(LogActivity.this, "Übernommen in die Zwischenablage", Toast.LENGTH_SHORT).show();
            }
        });

        Button deleteBtn = (Button) findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.clearInnerLog();
                // Rereads after clearing so the view goes empty.
                logText.setText(Logger.getInnerLog());
            }

        });
    }

    public void onResume() {
        super.onResume();

        logText.setText(Logger.getInnerLog());
    }
}
