package com.prilaria.scanner.smsc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * Turns ImageStore's current bitmap by quarter turns. Apply hands the turned bitmap on through
 * ImageStore; when ImageStore's savesEditedPage is set (the single "Rotate" menu) it clears it and
 * saves the Edited page first, as PerspectiveCrop does. Both return RESULT_OK; back returns
 * RESULT_CANCELED.
 */
public class Rotate extends BaseActivity {

    Bitmap rotatedBitmap = null;
    ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rotate_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Rotate");

        rotatedBitmap = ImageStore.instance.getBitmap();
        if (rotatedBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imageView = (ImageView) findViewById(R.id.rotate_image);
        imageView.setImageBitmap(rotatedBitmap);

        findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(-90);
            }
        });
        findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(90);
            }
        });
    }

    void turn(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        rotatedBitmap = ImageStore.instance.rotateBitmap(rotatedBitmap, matrix);
        imageView.setImageBitmap(rotatedBitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Apply").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        if (item.getTitle().toString().equals("Apply")) {
            ImageStore instance = ImageStore.instance;
            instance.setBitmap(rotatedBitmap);
            if (!instance.savesEditedPage) {
                setResult(RESULT_OK);
                finish();
            } else {
                instance.savesEditedPage = false;
                new SaveEditedPageTask(this).execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
