package com.prilaria.scanner.smsc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
        new SaveEditedPageTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                ImageStore store = ImageStore.instance;
                Bitmap original = BitmapFactory.decodeFile(ImageStore.rootDir + "/" + store.docName + "/Original/Page_" + store.pageNo + ".jpg");
                if (original == null) {
                    return false;
                }
                store.setBitmap(original);
                return super.doInBackground(params);
            }
        }.execute();
    }
}
