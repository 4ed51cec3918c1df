package com.prilaria.scanner.smsc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the text of the Edited page in "image-path", read from its OCR twin
 * (/Edited/ -> /OCR/, .jpg -> .txt). When there is none yet, the page is recognised first
 * through ImageStore.extractTextToFile. "Edit" opens EditOCRText with "txt-path" of that file
 * and shows the saved text when it returns RESULT_OK.
 */
public class ExtractResult extends BaseActivity {

    static final int REQUEST_EDIT_TEXT = 1;

    String imagePath = null;
    File textFile = null;
    TextView textView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extract_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Text");

        textView = (TextView) findViewById(R.id.extracted_text);
        imagePath = getIntent().getStringExtra("image-path");
        if (imagePath == null) {
            finish();
            return;
        }
        textFile = new File(imagePath.replace("/Edited/", "/OCR/").replace(".jpg", ".txt"));
        if (textFile.exists()) {
            showText();
        } else {
            new RecognizeTask().execute();
        }
    }

    void showText() {
        if (textFile.exists()) {
            textView.setText(ImageStore.instance.readFile(textFile));
        } else {
            textView.setText("No text could be recognised on this page.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Edit").setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getTitle().toString().equals("Edit")) {
            // EditOCRText writes the file on Apply, so its folder must exist.
            textFile.getParentFile().mkdirs();
            Intent intent = new Intent(this, EditOCRText.class);
            intent.putExtra("txt-path", textFile.getAbsolutePath());
            startActivityForResult(intent, REQUEST_EDIT_TEXT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_TEXT && resultCode == RESULT_OK) {
            showText();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class RecognizeTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ExtractResult.this);
            progressDialog.setMessage("Recognising text....");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ImageStore.getInstance(ExtractResult.this).extractTextToFile(imagePath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showText();
            super.onPostExecute(result);
        }
    }
}
