/*
 * Shows one saved page full screen and lets the user delete it. The page is read from the Edited
 * folder under ImageStore's root directory, document name and page number, and the screen finishes
 * if it can't be loaded. The "isfromocr" extra hides the delete action. Delete removes the page's
 * files and returns RESULT_OK, while done, up and any other action just leave.
 */
package com.prilaria.scanner.smsc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;

public class ImagePreview extends BaseActivity {
    /**
     * True when opened with "isfromocr"; it is read when the options menu is built, to leave out
     * delete.
     */
    boolean isFromOcr=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
        File docDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
        // The page file is Edited/Page_<pageNo>.jpg inside the document folder, so page 3 gives
        // Edited/Page_3.jpg.
        String editedName = "Edited/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
        File editedFile = new File(docDir, editedName);
        try {
            Bitmap actimg = ImageStore.loadOrientedBitmap(editedFile.getAbsolutePath());
            ((ImageView) findViewById(R.id.actualimage)).setImageBitmap(actimg);
        } catch (Exception e) {
            // Any failure to load or show the image ends the preview; the rest of onCreate still
            // runs.
            e.printStackTrace();
            finish();
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
            isFromOcr=extras.getBoolean("isfromocr");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!isFromOcr) {
            menu.add("delete").setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add("done").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so it leaves the same way the back key does.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getTitle().toString().equals("delete")) {

            // Deleting a page removes its Edited, Original and Thumbnail copies, then clears
            // ImageStore's bitmap and reports RESULT_OK.
            File docDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
            String editedName = "Edited/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            File editedFile = new File(docDir, editedName);
            // Each copy is deleted only if it exists, so a page missing one folder still has its
            // other copies removed; each delete result is logged.
            if (editedFile.exists()) {
                Log.e("", "DSC:Editedfiledelete" + editedFile.delete());
            }
            String originalName = "Original/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            File originalFile = new File(docDir, originalName);
            if (originalFile.exists()) {
                Log.e("", "DSC:Originalfiledelete" + originalFile.delete());
            }
            String thumbnailName = "Thumbnail/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            File thumbnailFile = new File(docDir, thumbnailName);
            if (thumbnailFile.exists()) {
                Log.e("", "DSC:Thumbnailfiledelete" + thumbnailFile.delete());
            }
            ImageStore.instance.setBitmap(null);
            setResult(RESULT_OK);
            finish();
        }
        else {
            // done and any other item close without setting a result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
