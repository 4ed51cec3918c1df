/*
 * Lets the user draw with a finger over a copy of a page image and save the result. onCreate loads
 * the image named by the "image-path" extra, copies it into drawnBitmap and shows that bitmap in
 * the ImageView. Each finger move maps view coordinates into bitmap coordinates and draws a line
 * segment on drawCanvas, which writes into drawnBitmap. The "option" extra sets mode, which picks
 * the brush width and whether strokes are translucent. Apply, from the button or the menu, hands
 * drawnBitmap to ImageStore and runs SaveEditedTask, while clear rebuilds the copy from
 * originalBitmap.
 */
package com.prilaria.scanner.smsc;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import widgets.color.picker.dialog.ColorPickerDialog;

public class FingerPaint extends BaseActivity implements View.OnTouchListener {

    ImageView drawImage;
    /**
     * drawnBitmap is the editable copy that all strokes go into; originalBitmap is never drawn
     * onto and is the source that clear rebuilds from.
     */
    Bitmap drawnBitmap, originalBitmap;
    Canvas drawCanvas;
    Paint brushPaint;
    LinearLayout effectsDialog = null;
    Matrix transformMatrix;
    TextView effectsText = null;

    /**
     * Measured against a 480 pixel wide image, not in pixels; loadBitmap overwrites it with 4 or
     * 18, and scaleBrushToBitmap turns it into a stroke width for the real bitmap.
     */
    int brushSize = 6;
    /**
     * View coordinates of the previous touch; 0 means there is no previous point, so the next move
     * starts a new stroke instead of joining the last one.
     */
    float lastX = 0, lastY = 0;
    /**
     * Screen density read in onCreate; until then dpToPx scales by 1.0.
     */
    float density = 1.0f;

    /**
     * "draw" gives a thin opaque stroke; any other value gives a wide stroke drawn at alpha 80 of
     * 255.
     */
    String mode = "draw";

    // load bitmap from given path
    private Bitmap loadBitmap(String imgPath) {
        Uri imageUri = Uri.fromFile(new File(imgPath));
        InputStream imageStream = null;
        ContentResolver resolver = getContentResolver();
        Bitmap loadedImg = null;
        try {
            imageStream = resolver.openInputStream(imageUri);
            // get actual dimensions of original
            // image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            // The bounds pass consumes this stream, so it is closed and a second stream is opened
            // below for the full decode.
            imageStream.close();

            DisplayMetrics metrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // initialize brush size - this size
            // is based on 480 pixels wide

            if (mode.equals("draw")) {
                brushSize = 4;
            } else {
                brushSize = 18;
            }
            InputStream imageStream2 = resolver.openInputStream(imageUri);
            // decode bitmap image stream
            loadedImg = BitmapFactory.decodeStream(imageStream2);
            imageStream2.close();
        }
        catch (FileNotFoundException e) {
            Log.e("FingerPaint", "file " + imgPath + " not found");
        }
        catch (IOException e) {
            Log.e("FingerPaint", "file " + imgPath + " not found");
        }
        // On a missing or unreadable file the error is logged and null is returned; onCreate
        // treats null as no image and closes the screen.
        return loadedImg;
    }

    /**
     * Queries the media store's DATA column for the URI and returns the first row's file path, or
     * null when the query gives no cursor.
     */
    public String getPathFromUri(Uri imageUri) {
        String picturePath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(imageUri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            picturePath = cursor.getString(columnIndex);
        } else
            picturePath = null;
        return picturePath;
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, plus 0.5 is 8.375, giving 8.
        return (int) ((dp * density) + 0.5f);
    }

    // map touch coordinates to the image
    final float[] mapToImage(ImageView imageView, int x, int y) {
        // Inverting the ImageView's image matrix undoes its scaling and offset, so a point in view
        // coordinates lands on a pixel of drawnBitmap; the view's scroll offset is then added.
        float[] pts = new float[]{x, y};
        Matrix matrix = new Matrix();
        imageView.getImageMatrix().invert(matrix);
        matrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
        matrix.mapPoints(pts);
        return pts;
    }

    /**
     * Same mapping as mapToImage, but for the pointer that caused the event; together they give
     * both ends of each segment in bitmap space.
     */
    final float[] eventToImageCoords(ImageView imageView, MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        float[] pts = new float[]{event.getX(pointerIndex), event.getY(pointerIndex)};
        Matrix matrix = new Matrix();
        imageView.getImageMatrix().invert(matrix);
        matrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
        matrix.mapPoints(pts);
        return pts;
    }

    // scale brush size to dimensions
    float scaleBrushToBitmap(int brush) {
        // The integer division happens before the float conversion: a 1000 pixel wide bitmap with
        // brush 4 gives 4000 / 480 = 8, not 8.33.
        return (drawnBitmap.getWidth() * brush / 480);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Uri imageUri = intent.getData();
            String path = imageUri.getPath();
            String mPath = getPathFromUri(imageUri);
            if (mPath != null) {
                Log.d("FingerPaint", mPath);
                path = mPath;
            } else {
                Log.d("FingerPaint", path);
                if (path.contains("//")) {
                    int start = path.lastIndexOf("//");
                    path = path.substring(start);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_paint);

        effectsDialog = (LinearLayout) findViewById(R.id.effectsdialog);
        effectsDialog.setVisibility(View.GONE);
        effectsText = (TextView) findViewById(R.id.effecttext);

        density = this.getResources().getDisplayMetrics().density;

        drawImage = (ImageView) findViewById(R.id.drawimg);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // mode has to be set before loadBitmap runs, because loadBitmap reads it to pick
            // brushSize.
            mode = extras.getString("option");
            originalBitmap = loadBitmap(extras.getString("image-path"));
        }
        // With no page to draw on, the screen closes instead of failing.
        if (originalBitmap == null) {
            Toast.makeText(this, "image not found", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A blank bitmap with the same size and config gets the original drawn through an identity
        // matrix, which gives a copy that drawCanvas can paint on.
        drawnBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        drawCanvas = new Canvas(drawnBitmap);

        brushPaint = new Paint();
        brushPaint.setColor(0xff0000ff);

        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The saved "color_3" preference, which the color picker below also writes, decides the
        // stroke color and replaces the blue set above.
        int defaultcolor = 0xff449def;
        int linecolor = settings.getInt("color_3", defaultcolor);
        brushPaint.setColor(linecolor);


        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);

        // The width is set only here, from the brushSize chosen in loadBitmap and the bitmap
        // width.
        brushPaint.setStrokeWidth(scaleBrushToBitmap(brushSize));

        transformMatrix = new Matrix();

        drawCanvas.drawBitmap(originalBitmap, transformMatrix, brushPaint);
        drawImage.setImageBitmap(drawnBitmap);
        drawImage.setOnTouchListener(this);

        ((View) findViewById(R.id.apply)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawnBitmap != null) {
                    // The edited bitmap is handed to ImageStore first; the background task then
                    // saves it under "Edited".
                    ImageStore.instance.setBitmap(drawnBitmap);
                    new SaveEditedTask().execute();
                }
            }
        });

        ((View) findViewById(R.id.clear_draw)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing throws away every stroke by building a fresh copy of originalBitmap and
                // a new canvas; onTouch draws through the drawCanvas field, so later strokes go to
                // the new bitmap, and drawImage is given that bitmap to show it.
                drawnBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
                drawCanvas = new Canvas(drawnBitmap);
                transformMatrix = new Matrix();
                drawCanvas.drawBitmap(originalBitmap, transformMatrix, brushPaint);
                drawImage.setImageBitmap(drawnBitmap);
            }
        });

        ((View) findViewById(R.id.cancel_draw)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.draw_color).setBackgroundColor(linecolor);
        findViewById(R.id.draw_color).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The dialog opens on the saved color, with the same 0xff449def default that
                // onCreate uses.
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(6, null, null, PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).getInt("color_3", 0xff449def), true);
                dialog.show(getSupportFragmentManager(), "Select Color");
                dialog.setListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }

                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).edit();
                        // Storing the choice under "color_3" makes it the starting color next
                        // time; the swatch and brush change at once, and strokes already drawn
                        // keep their color.
                        editor.putInt("color_3", color);
                        editor.commit();
                        v.setBackgroundColor(color);
                        brushPaint.setColor(color);
                    }

                });
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches this item by its title, so both "Apply" strings must stay
        // the same.
        menu.add("Apply").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Does the same as the apply button.
        if (item.getTitle().toString().equals("Apply")) {
            if (drawnBitmap != null) {
                ImageStore.instance.setBitmap(drawnBitmap);
                new SaveEditedTask().execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Each move draws a segment from the previous touch point to the current one, both mapped
        // into bitmap coordinates; down only redraws, so the first move of a stroke just records
        // its point.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawImage.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastX != 0) {
                    float prevTouchX = lastX;
                    float prevTouchY = lastY;
                    // Outside draw mode each segment is drawn at alpha 80, and the paint is set
                    // back to opaque right after.
                    if (!mode.equals("draw"))
                        brushPaint.setAlpha(80);

                    float[] pts = eventToImageCoords(drawImage, event);
                    // The previous point is kept in view coordinates and mapped here, cut to whole
                    // pixels by the int parameters.
                    float[] prevpts = mapToImage(drawImage, (int) prevTouchX, (int) prevTouchY);
                    drawCanvas.drawLine(pts[0], pts[1], prevpts[0], prevpts[1], brushPaint);
                    if (!mode.equals("draw"))
                        brushPaint.setAlpha(255);
                }
                lastX = event.getX();
                lastY = event.getY();
                drawImage.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                lastX = event.getX();
                lastY = event.getY();
                drawImage.invalidate();
                // Zeroing marks that no stroke is in progress, so the next stroke does not start
                // from this one's last point.
                lastX = 0;
                lastY = 0;
                break;
            default:
                break;
        }
        // Returning true consumes the down event, which the view needs in order to deliver the
        // move and up events that follow.
        return true;
    }

    /**
     * Shows the wait overlay while ImageStore saves the page, then returns RESULT_OK and closes
     * the editor.
     */
    public class SaveEditedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ImageStore.instance.savePage("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the save, so the overlay can be hidden and the
            // activity finished here.
            effectsDialog.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            effectsDialog.setVisibility(View.VISIBLE);
            effectsText.setText("Please wait..");
            super.onPreExecute();
        }
    }



}
