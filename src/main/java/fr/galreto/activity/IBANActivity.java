/*
 * Shows a screen whose button copies a fixed IBAN string to the system clipboard and confirms with
 * a short toast.
 */
package fr.galreto.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import fr.galreto.R;

public class IBANActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iban);

        final Button copyIbanButton = (Button) findViewById(R.id.copyIbanButton);
        copyIbanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyClipboard();
            }
        });
    }

    /**
     * setPrimaryClip replaces whatever the clipboard held with a single plain-text item. The label
     * is metadata describing the clip, not pasted text, and the toast's wording comes from
     * iban_copied.
     */
    void copyClipboard() {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String iban = "FR7600000000000000000000000";
        String clip_label = "copié!";
        ClipData data = ClipData.newPlainText(clip_label, iban);
        manager.setPrimaryClip(data);
        Toast.makeText(getBaseContext(), getString(R.string.iban_copied), Toast.LENGTH_SHORT).show();
    }

}
