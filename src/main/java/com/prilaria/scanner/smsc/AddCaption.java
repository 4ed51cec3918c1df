/*
 * An activity that opens the image file named by the "image-path" extra, shows it in a photo
 * editor view and lets the user lay text over it. A text dialog opens as soon as the screen is
 * created and again from the Text menu item, and each entered text is added to the editor with its
 * colour. Apply renders the edited image to a bitmap, hands it to the shared ImageStore and runs a
 * background save, after which the activity returns RESULT_OK and finishes.
 */
package com.prilaria.scanner.smsc;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.prilaria.scanner.smsc.widgets.AddTextDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AddCaption extends BaseActivity {

    PhotoEditorView photoEditorView = null;
    PhotoEditor photoEditor = null;

    /**
     * Holds the decoded source image and, after Apply, the rendered result; it stays null if no
     * extras arrive or decoding fails.
     */
    Bitmap bitmap = null;

    /**
     * Reads the file twice through the ContentResolver: the first pass sets inJustDecodeBounds, so
     * only size fields are filled in, and a fresh Options object and a newly opened stream are
     * used for the full decode, because the first stream has already been read and closed.
     */
    private Bitmap loadBitmap(String path) {
        Uri uri = Uri.fromFile(new File(path));
        ContentResolver resolver = getContentResolver();
        try {
            InputStream is = resolver.openInputStream(uri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, option);
            is.close();

            option = new BitmapFactory.Options();
            // inMutable asks the decoder for an editable bitmap on API 11 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                option.inMutable = true;
            }

            is = resolver.openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(is, null, option);
            is.close();

            // Older platforms cannot decode mutable bitmaps directly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // copy with true returns a mutable ARGB_8888 duplicate of the decoded bitmap.
                return bm.copy(Bitmap.Config.ARGB_8888, true);
            }
            return bm;
        } catch (FileNotFoundException e) {
            Log.e("", "file " + path + " not found");
        } catch (IOException e) {
            Log.e("", "file " + path + " not found");
        }
        // Reached only after one of the exceptions above, both of which log the same message, so
        // callers receive null.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_caption);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // Without extras the bitmap stays null and the source view is given no image.
        if(extras!=null){
            bitmap = loadBitmap(extras.getString("image-path"));
        }

        photoEditorView = (PhotoEditorView) findViewById(R.id.photoEditorView);
        photoEditorView.getSource().setImageBitmap(bitmap);

        PhotoEditor.Builder builder = new PhotoEditor.Builder(this, photoEditorView);
        // Lets text added later be resized with a pinch gesture.
        builder.setPinchTextScalable(true);

        photoEditor = builder.build();

        AddTextDialog.showDialog(this).setListener(new AddTextDialog.OnTextDoneListener() {
            @Override
            public void onTextDone(String text, int color) {
                photoEditor.addText(text, color);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are told apart by title in onOptionsItemSelected, so these strings must match the
        // ones compared there.
        menu.add("Text").setIcon(new IconDrawable(this, MaterialIcons.md_format_size).colorRes(R.color.white).sizeDp(22)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Apply").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String title = item.getTitle().toString();
        if (title.equals("Apply")) {
            // The result arrives through the callback, so the store update and the save task start
            // only once the rendered bitmap is ready.
            photoEditor.saveAsBitmap(new OnSaveBitmap() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    AddCaption.this.bitmap = bitmap;
                    try {
                        // ImageStore.instance is read directly rather than through getInstance, so
                        // the shared store must already be set when Apply is pressed.
                        ImageStore.instance.setBitmap(bitmap);
                        new SaveImageTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });

        } else if (title.equals("Text")) {
            AddTextDialog.showDialog(this).setListener(new AddTextDialog.OnTextDoneListener() {
                @Override
                public void onTextDone(String text, int color) {
                    photoEditor.addText(text, color);
                }
            });
        }

        // Every item, whether handled above or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs savePage off the main thread, then sets RESULT_OK and finishes on the main thread;
     * onPostExecute runs only after doInBackground returns, so the activity never closes before
     * the save call has finished.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Works on the bitmap stored in the ImageStore just before execute, passing the string
            // "Edited".
            ImageStore.instance.savePage("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
