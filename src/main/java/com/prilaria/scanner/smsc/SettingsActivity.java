/*
 * Lets the user keep one default mail id and reach Backup & Restore. onCreate fills the field from
 * the "shareemail" key of the private "Settings" preferences. The save button trims the text and
 * refuses it when it is empty or when PageEditorFragment's isValidEmail rejects it; otherwise it
 * commits the text, and each outcome is shown as a toast. The backup button only starts
 * BackupActivity.
 */
package com.prilaria.scanner.smsc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the default delivery mail id ("shareemail" in the "Settings" preferences) and opens
 * Backup & Restore.
 */
public class SettingsActivity extends AppCompatActivity {

    EditText emailInput = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        emailInput = (EditText) findViewById(R.id.settings_email);
        // A missing key yields "", so the field starts empty until an address has been saved.
        emailInput.setText(getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("shareemail", ""));

        findViewById(R.id.settings_email_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input of only spaces reaches the empty check and a
                // saved address never keeps padding.
                final String email = emailInput.getText().toString().trim();
                if (email.equals("")) {
                    Toast.makeText(SettingsActivity.this, "empty string not allowed", Toast.LENGTH_LONG).show();
                } else if (!new PageEditorFragment().isValidEmail(email)) {
                    Toast.makeText(SettingsActivity.this, "invalid emailid", Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                    editor.putString("shareemail", email);
                    // commit writes synchronously, so the value is stored before the confirmation
                    // toast appears.
                    editor.commit();
                    Toast.makeText(SettingsActivity.this, "emailid saved", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.settings_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BackupActivity.class));
            }
        });
    }
}
