/*
 * Shows the image whose file path arrives in the "image-path" extra in a crop view, with the whole
 * image selected at first, and returns the user's crop to the caller. onCreate loads the image and
 * sizes the crop rectangle from the file's bounds. The options menu adds a Crop action. Its
 * handler saves the cropped bitmap through ImageStore and finishes with that file's path in the
 * "temppath" extra. Up finishes with RESULT_CANCELED.
 */
package com.prilaria.scanner.smsc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;

public class CropImageSimple extends BaseActivity {

    /**
     * Extra key under which the caller passes the absolute path of the image to crop.
     */
    String imagePathKey = "image-path";
    Uri imageUri = null;
    CropImageView cropView = null;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.simplecropviewpage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Select Text");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String imagePath = extras.getString(imagePathKey);
            imageUri = Uri.fromFile(new File(imagePath));

        }

        cropView = (CropImageView) findViewById(R.id.cropImageView);

        // The image loads asynchronously in the view, while the bounds below are read here from
        // the same file.
        cropView.setImageUriAsync(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels; a 3000x4000 image gives the rectangle (0, 0, 3000, 4000).
        options.inJustDecodeBounds = true;

        try {
            // Read only the image bounds so the crop rectangle covers the whole image
            FileInputStream fis = new FileInputStream(new File(imageUri.getPath()));
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            cropView.setCropRect(new Rect(0, 0, options.outWidth, options.outHeight));

        } catch (Exception e) {

            // Any failure while reading the bounds leaves the crop view's default rectangle in
            // place.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item is added by title with no id, so its id is 0 and onOptionsItemSelected
        // recognises it by its title string.
        menu.add("Crop").setTitle("Crop").setIcon(new
                IconDrawable(this, MaterialIcons.md_done)
                .colorRes(R.color.white)
                .actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns RESULT_CANCELED so the caller can tell no crop was made.
                CropImageSimple.this.setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        // Handle item selection
        if (item.getTitle().equals("Rotate")) {

            cropView.rotateImage(90);
        }

        if (item.getTitle().equals("Crop")) {
            // The progress view stays visible until the activity finishes, or until the crop comes
            // back null.
            findViewById(R.id.prog_view).setVisibility(View.VISIBLE);

            Bitmap croppedBitmap = cropView.getCroppedImage();

            if (croppedBitmap != null) {

                Intent intent = new Intent();
                // The crop is written as temp.png through ImageStore, and its absolute path goes
                // back to the caller in the "temppath" extra.
                File tmp = ImageStore.instance.saveBitmap(croppedBitmap, "temp.png");
                intent.putExtra("temppath", tmp.getAbsolutePath());

                setResult(RESULT_OK, intent);
                finish();

            } else {
                findViewById(R.id.prog_view).setVisibility(View.GONE);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


}
