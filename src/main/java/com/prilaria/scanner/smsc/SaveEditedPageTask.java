package com.prilaria.scanner.smsc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Saves ImageStore's current bitmap as the Edited page (and its Thumbnail) behind a wait dialog,
 * then the activity returns RESULT_OK and finishes. A subclass whose doInBackground answers false
 * returns RESULT_CANCELED instead.
 */
class SaveEditedPageTask extends AsyncTask<Void, Void, Boolean> {

    final Activity activity;
    ProgressDialog progressDialog = null;

    SaveEditedPageTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ImageStore.instance.savePage("Edited");
        return true;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
        super.onPostExecute(saved);
    }
}
