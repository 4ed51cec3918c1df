/*
 * Lets the user export the app's stored data to a zip file and import it back. Each button opens a
 * system document picker, and onActivityResult passes the chosen Uri to BackupTask or RestoreTask.
 * Each task shows a modal progress dialog, calls BackupArchive off the main thread and reports the
 * outcome with a toast. Both tasks read storageDir, which onCreate sets, so a task only starts
 * once the screen has been created. A successful restore returns RESULT_OK and closes the screen.
 */
package com.prilaria.scanner.smsc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BackupActivity extends AppCompatActivity {
    /**
     * Absolute path of the app's internal files directory, set in onCreate and read by both tasks
     * on their background threads.
     */
    public String storageDir = "";

    // Request code 11 creates a backup archive, 12 restores from a chosen archive.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // resultCode is never checked; a task starts only when the result Intent and its Uri are
        // both non-null.
        if (requestCode == 11) {
            if (resultData != null) {
                Uri zipUri = resultData.getData();
                if (zipUri != null) {
                    new BackupTask(this).execute(zipUri);
                }
            }
        } else if (requestCode == 12 && resultData != null) {
            Uri uri = resultData.getData();
            if (uri != null) {
                new RestoreTask(this).execute(uri);
            }
        }
        // Called after dispatch, so the superclass still sees every result, including ones handled
        // here.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // Set here, before any button can be pressed, so the tasks never see the initial empty
        // string.
        storageDir = getFilesDir().getAbsolutePath();
        setTitle("Backup & Restore");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);

        findViewById(R.id.backupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CREATE_DOCUMENT asks the user where to write a new file; the extra title is only
                // the suggested name, and the returned Uri is the archive's destination.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, "SmartScan_BackUp.zip");
                startActivityForResult(intent, 11);
            }
        });
        findViewById(R.id.restoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GET_CONTENT picks an existing zip, whose Uri the restore reads from.
                Intent intent = new Intent();
                intent.setType("application/zip");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 12);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled here, and it behaves like the Back button;
        // every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    private class BackupTask extends AsyncTask<Uri, Void, Boolean> {
        ProgressDialog progressDialog = null;
        private final Context context;

        BackupTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri zipUri = params[0];
            // A null context yields false, which onPostExecute shows as "Backup failed".
            if (this.context == null) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            // Backs up only the SmartScan subfolder: a storageDir of "X" gives the source path
            // "X/SmartScan/".
            sb.append(storageDir);
            sb.append("/SmartScan/");
            return new BackupArchive().backup(sb.toString(), zipUri, this.context);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog already
            // exists when this runs.
            this.progressDialog.cancel();
            Toast.makeText(BackupActivity.this, success ? "Backup done successfully" : "Backup failed", Toast.LENGTH_LONG).show();
            super.onPostExecute(success);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Backup...Please wait...");
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
            super.onPreExecute();
        }
    }

    private class RestoreTask extends AsyncTask<Uri, Void, Boolean> {
        ProgressDialog progressDialog = null;
        private final Context context;

        RestoreTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri zipUri = params[0];
            if (this.context == null) {
                return false;
            }
            // Unlike the backup, which gets the SmartScan subfolder, the restore gets the root
            // storageDir and uses the activity itself as its context.
            return new BackupArchive().restore(zipUri, BackupActivity.this, storageDir);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed first, on every outcome, so it never stays on screen.
            this.progressDialog.cancel();
            // A failed restore keeps this screen open, so another file can be chosen.
            if (!success) {
                Toast.makeText(BackupActivity.this, "Restore failed", Toast.LENGTH_LONG).show();
                return;
            }
            // Set before finish() so the calling activity receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            Toast.makeText(BackupActivity.this, "Restore done successfully", Toast.LENGTH_LONG).show();
            super.onPostExecute(success);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Restore...Please wait...");
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
            super.onPreExecute();
        }
    }
}
