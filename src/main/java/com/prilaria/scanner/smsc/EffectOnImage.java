package com.prilaria.scanner.smsc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * Applies a plain scan effect (original, grey, black and white) to a page. The page is the file
 * in "image-path" (the import and capture queues, with "pagetitle" such as "2/5"), else
 * ImageStore's current bitmap. Apply saves it through ImageStore.savePage("Edited") for the
 * current pageNo and returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class EffectOnImage extends BaseActivity {

    Bitmap sourceBitmap = null;
    Bitmap resultBitmap = null;
    ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_on_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Effects");

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("image-path")) {
            sourceBitmap = BitmapFactory.decodeFile(extras.getString("image-path"));
            if (extras.containsKey("pagetitle")) {
                setTitle(extras.getString("pagetitle"));
            }
        } else {
            sourceBitmap = ImageStore.instance.getBitmap();
        }
        if (sourceBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        resultBitmap = sourceBitmap;
        imageView = (ImageView) findViewById(R.id.effect_image);
        imageView.setImageBitmap(resultBitmap);

        findViewById(R.id.effect_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult(sourceBitmap);
            }
        });
        findViewById(R.id.effect_grey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult(applyEffect(sourceBitmap, false));
            }
        });
        findViewById(R.id.effect_bw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult(applyEffect(sourceBitmap, true));
            }
        });
    }

    void showResult(Bitmap b) {
        resultBitmap = b;
        imageView.setImageBitmap(b);
    }

    /**
     * Luminance (0.299 R + 0.587 G + 0.114 B) of every pixel; with threshold, pixels darker than
     * the middle grey become black and the rest white.
     */
    static Bitmap applyEffect(Bitmap source, boolean threshold) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            if (threshold) {
                grey = grey < 128 ? 0 : 255;
            }
            pixels[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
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
            ImageStore.instance.setBitmap(resultBitmap);
            new SaveEditedPageTask(this).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
