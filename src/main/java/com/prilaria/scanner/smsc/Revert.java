package com.prilaria.scanner.smsc;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Puts page ImageStore.pageNo of the current document back to its Original: the Original file is
 * saved as the Edited page (and its Thumbnail), and RESULT_OK is returned. A page without an
 * Original returns RESULT_CANCELED.
 */
public class Revert extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Revert");
        new RevertTask().execute();
    }

    class RevertTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Revert.this);
            progressDialog.setMessage("Please Wait....");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ImageStore store = ImageStore.instance;
            Bitmap original = BitmapFactory.decodeFile(ImageStore.rootDir + "/" + store.docName + "/Original/Page_" + store.pageNo + ".jpg");
            if (original == null) {
                return false;
            }
            store.setBitmap(original);
            store.savePage("Edited");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean reverted) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setResult(reverted ? RESULT_OK : RESULT_CANCELED);
            finish();
            super.onPostExecute(reverted);
        }
    }
}
