/*
 * Runs a document-scanning camera screen. Each captured frame is written as a JPEG to the Original
 * and Edited folders under ImageStore.rootDir and the current docName, a small rotated copy goes
 * to Thumbnail, and the Original path is queued in imagePaths. Gallery picks go through
 * GalleryImportTask and ImageStore.savePage instead. The queue, page count, latest thumbnail and
 * page number are mirrored into the "Settings" preferences, so a relaunch with the "persist" extra
 * restores them in onCreate. Pressing cancel_camera drains the queue front to back, opening
 * EffectOnImage for each page, and ImageStore.instance.keepPageNo makes a capture or import during
 * that walk reuse the page number and then resume the walk.
 */
package com.prilaria.scanner.smsc;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.cameraview.CameraView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraNewLib extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Number of pages added in this session or restored from "cpagecount". It goes up for each
     * capture whose Original write succeeded and each gallery import, goes down when a preview is
     * discarded, and is written back as a string after each change.
     */
    int pageCount = 0;
    /**
     * Queue of page file paths in the order they were added. It is null until onCreate replaces
     * it, so no callback may touch it earlier. Captures append Original paths, imports append the
     * path returned for Edited, and the editor walk removes from the front.
     */
    ArrayList<String> imagePaths = null;
    /**
     * Size of the queue when cancel_camera was last pressed, used as the denominator of the editor
     * page title.
     */
    int totalPages = 1;
    /**
     * Pages opened in the editor so far. It is incremented before each launch, so the first title
     * reads 1/N.
     */
    int currentPage = 0;

    /**
     * Inverse of joinPaths as long as no path contains a comma: "a,b" gives [a, b]. An empty
     * string would give a one-element list holding "", which is why onCreate skips empty values.
     */
    private ArrayList<String> parsePathList(final String s) {
        return new ArrayList<>(Arrays.asList(s.split(",")));
    }

    /**
     * Joins with commas and no trailing separator: [a, b, c] gives "a,b,c" and an empty list gives
     * "", which onCreate treats as no saved queue.
     */
    private String joinPaths(final ArrayList<String> imagePaths) {
        StringBuilder s = new StringBuilder();
        String sep = "";
        for(String item : imagePaths) {
            s.append(sep).append(item);
            sep = ",";
        }
        return s.toString();
    }

    /**
     * Scales so the shorter side becomes 1920 pixels, keeping the aspect ratio and enlarging small
     * images too. A 3000x4000 portrait image becomes 1920x(1920/3000*4000) = 1920x2560, and a
     * 4000x3000 landscape image becomes 2560x1920. A square takes the else branch and becomes
     * 1920x1920, and the int cast truncates the longer side.
     */
    private Bitmap scaleDown(Bitmap mOriginalBitmap) {
        Bitmap mNew;
        if (mOriginalBitmap.getWidth() < mOriginalBitmap.getHeight()) {
            mNew = Bitmap.createScaledBitmap(mOriginalBitmap, 1920,
                    (int) ((double) 1920 / (double) mOriginalBitmap.getWidth() * mOriginalBitmap.getHeight()), true);
        } else {
            mNew = Bitmap.createScaledBitmap(mOriginalBitmap,
                    (int) ((double) 1920 / (double) mOriginalBitmap.getHeight() * mOriginalBitmap.getWidth()),
                    1920, true);
        }
        return mNew;
    }

    /**
     * Rewrites the JPEG at path in place: it decodes subsampled toward a 1920x2560 box (2560x1920
     * for landscape), turns wide images upright and recompresses at quality 100. Any exception,
     * including a missing file, is printed and swallowed. It runs on a plain background thread
     * after each capture, so it must not touch views.
     */
    public void rotateAndCompress(String path) {
        try {
            Bitmap mBitmap = null;
            int inSampleSize = 1;
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(new File(path));
            // The bounds-only decode fills outWidth and outHeight without allocating pixels, so
            // the sample size can be chosen before the real decode.
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            // Picks the target box matching the image's orientation, so calculateInSampleSize
            // compares like sides.
            if (options.outWidth < options.outHeight) {
                inSampleSize = ImageStore.instance.calculateInSampleSize(options, 1920, 2560);
            } else {
                inSampleSize = ImageStore.instance.calculateInSampleSize(options, 2560, 1920);
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            // A sample size of 1 is left at the default. A factor of 2 makes the decoder read
            // every second pixel, turning 4000x3000 into 2000x1500.
            if (inSampleSize > 1) {
                options1.inSampleSize = inSampleSize;
            }
            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the full-page
            // decode. It has no alpha channel, which the JPEG output does not need.
            options1.inPreferredConfig = Bitmap.Config.RGB_565;
            mBitmap = BitmapFactory.decodeFile(path, options1);

            // rotate
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap mUpdatedBitmap = mBitmap;
            // Only bitmaps wider than tall are turned 90 degrees, e.g. 2000x1500 becomes
            // 1500x2000. Portrait ones are written back unrotated but still recompressed.
            if (mBitmap.getWidth() > mBitmap.getHeight()) {
                mUpdatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            }

            //output stream
            File outFile = new File(path);
            // Opening the stream truncates the file at path; by then the bitmap is fully decoded
            // in memory, so reading has finished.
            OutputStream os = new FileOutputStream(outFile);
            mUpdatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a gallery-picked page off the UI thread. The pre-step locks the controls behind a
     * blocking dialog, and the background step has ImageStore write the Original and Edited copies
     * and records the queue. The post-step raises the count and either resumes the editor walk or
     * finishes the activity.
     */
    public class GalleryImportTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        ProgressDialog progressDialog = null;
        /**
         * Snapshot of ImageStore.instance.keepPageNo taken before the background step runs; it
         * selects how onPostExecute ends.
         */
        boolean reopenCamera = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the path returned for the Edited copy is kept and queued; the Original result
            // is discarded.
            ImageStore.instance.savePage("Original");
            String editedFile = ImageStore.instance.savePage("Edited");
            imagePaths.add(editedFile);
            SharedPreferences.Editor editor = context.getSharedPreferences("Settings", MODE_PRIVATE).edit();
            editor.putString("imgadded", joinPaths(imagePaths));
            // Swaps the folder name in the returned path, e.g. .../Edited/Page_5.jpg becomes
            // .../Thumbnail/Page_5.jpg. String.replace changes every occurrence of "Edited" in the
            // path.
            editor.putString("previewthumb", editedFile.replace("Edited", "Thumbnail"));
            // Persisted so a relaunch with "persist" restores the same page number for the
            // thumbnail tap.
            editor.putLong("previewpageno", ImageStore.instance.pageNo);
            // commit writes synchronously, and here it runs on the worker thread, so the UI does
            // not wait on it.
            editor.commit();
            return null;
        }

        @Override
        protected void onPreExecute() {
            reopenCamera = ImageStore.instance.keepPageNo;
            // Blocks the thumbnail tap from opening ImagePreview until onPostExecute clears it.
            isSaving = true;
            progressDialog = new ProgressDialog(CameraNewLib.this);
            progressDialog.setTitle("Saving");
            progressDialog.setMessage("Please Wait....");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Disabling all three buttons keeps a capture, another import or the editor walk from
            // starting while this save runs.
            findViewById(R.id.take_picture).setEnabled(false);
            findViewById(R.id.cancel_camera).setEnabled(false);
            findViewById(R.id.ic_galary).setEnabled(false);
            cameraView.setOnClickListener(null);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Raised unconditionally, unlike the capture path, which checks fileName first.
            pageCount++;
            SharedPreferences.Editor editor = context.getSharedPreferences("Settings", MODE_PRIVATE).edit();
            editor.putString("cpagecount", "" + pageCount);
            editor.commit();
            ((TextView) findViewById(R.id.count_of_images)).setText("" + pageCount);
            findViewById(R.id.take_picture).setEnabled(true);
            findViewById(R.id.ic_galary).setEnabled(true);
            findViewById(R.id.cancel_camera).setEnabled(true);
            isSaving = false;
            // True means the import happened during the editor walk, so after 500 ms it presses
            // cancel_camera to open the next queued page. Otherwise the activity ends with
            // RESULT_OK and "dopersist".
            if (reopenCamera) {
                // Created on the UI thread, so the delayed click also runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.cancel_camera).performClick();
                    }
                }, 500);
            } else {
                Intent intent = new Intent();
                intent.putExtra("dopersist", true);
                setResult(RESULT_OK, intent);
                finish();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Request codes for the gallery picker, the {@link ImagePreview} and the {@link EffectOnImage} editor.
     */
    private static final int REQUEST_CODE_FOR_GALARY = 6;
    private static final int REQUEST_CODE_FOR_PREVIEW = 8;
    private static final int REQUEST_CODE_FOR_EDITOR = 88;

    /**
     * Icon for each flash mode, indexed in step with flashModes, so both arrays must keep the same
     * length and order.
     */
    private static final int[] flashIcons = {
            R.drawable.flash_auto,
            R.drawable.flash_off,
            R.drawable.flash_on,
    };

    /**
     * The camera preview in which the preview image of the camera is displayed.
     */
    private CameraView cameraView;
    /**
     * Index into flashModes and flashIcons. It starts at 1, the "off" entry, which onCreate
     * applies and the menu icon shows.
     */
    private int flashIndex = 1;

    /**
     * True once a thumbnail for the latest capture was produced or restored. Together with
     * !isSaving it gates opening ImagePreview from the thumbnail view.
     */
    boolean hasThumbnail = false;
    boolean isSaving = false;
    /**
     * Absolute path of the most recent thumbnail, "" when none. It carries over between captures,
     * so a later thumbnail failure leaves the previous path in place.
     */
    String previewThumbPath = "";
    /**
     * Set to this activity in onCreate and read by callbacks and background tasks for preferences
     * and intents.
     */
    Context context = null;

    /**
     * Starts a capture only when the camera view exists and ImageStore.canScan(true) allows it.
     * The buttons are disabled first so repeated taps cannot request a second picture, and the
     * save task's onPostExecute re-enables them.
     */
    private View.OnClickListener takePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.take_picture) {
                if (cameraView != null) {

                    if (ImageStore.getInstance(context).canScan(true)) {
                        findViewById(R.id.take_picture).setEnabled(false);
                        findViewById(R.id.cancel_camera).setEnabled(false);
                        findViewById(R.id.ic_galary).setEnabled(false);
                        cameraView.setOnClickListener(null);
                        cameraView.takePicture();
                    } else {
                        // At the limit nothing is captured and the buttons stay enabled.
                        ImageStore.getInstance(context).showScanLimitDialog(context);
                    }
                }
            }
        }
    };

    /**
     * Receives camera events; only onPictureTaken does work, handing the JPEG bytes to a
     * background save.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView view){
            Log.d("MainActivity", "onCameraOpened");
        }

        @Override
        public void onCameraClosed(CameraView view){
            Log.d("MainActivity", "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView view, final byte[] data){
            Log.d("MainActivity", "onPictureTaken " + data.length);

            try {
                // Worker-thread save: the Original is written first, then Edited from the same
                // bytes, then the queue entry and a thumbnail. onPostExecute then refreshes the UI
                // and starts the in-place rotation.
                new AsyncTask<Void, Void, Void>() {

                    ProgressDialog progressDialog = null;

                    // Decoded thumbnail source, used only within doInBackground.
                    Bitmap mOriginalBitmap = null;

                    // Name shared by this page's Original, Edited and Thumbnail files. It is set
                    // to null when the Original write fails, which onPostExecute reads as no page
                    // added.
                    String fileName = null;

                    @Override
                    protected Void doInBackground(Void... voids) {

                        // writing originals
                        File originalDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Original/");
                        // mkdirs returns false when the folder already exists; a real failure
                        // shows up as an IOException from the stream below.
                        originalDir.mkdirs();
                        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", MODE_PRIVATE).edit();

                        // A fresh page number comes from the current time in milliseconds. When
                        // keepPageNo is set, the number chosen by the editor walk is reused, so
                        // this capture writes over that page's files.
                        if (!ImageStore.instance.keepPageNo) {
                            ImageStore.instance.pageNo = System.currentTimeMillis();
                            editor.putLong("previewpageno", ImageStore.instance.pageNo);
                            editor.commit();
                        }

                        // Gives names like Page_12345.jpg, which the editor walk parses back from
                        // the text between the last '_' and the last '.'.
                        fileName = "Page_" + ImageStore.instance.pageNo + ".jpg";
                        File originalImage = new File(originalDir, fileName);
                        // Any old file with the same name is removed first, so the new bytes fully
                        // replace it.
                        if (originalImage.exists()) {
                            originalImage.delete();
                        }
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(originalImage);
                            // A failed write drops the page: it is neither queued nor counted.
                            // Closing again in finally is harmless for a stream that is already
                            // closed.
                            os.write(data);
                            os.close();
                        } catch (IOException ex) {
                            Log.w("MainActivity", "Cannot write to " + originalImage, ex);
                            originalImage.delete();
                            fileName = null;
                            return null;
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                        }

                        // wrtiing edited
                        File editedDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Edited/");
                        editedDir.mkdirs();
                        // The Edited copy starts as a byte-for-byte duplicate of the Original
                        // under the same name. If its write fails, the page is still queued.
                        File editedImage = new File(editedDir, fileName);
                        if (editedImage.exists()) {
                            editedImage.delete();
                        }
                        os = null;
                        try {
                            os = new FileOutputStream(editedImage);
                            os.write(data);
                            os.close();
                        } catch (IOException ex) {
                            Log.w("MainActivity", "Cannot write to " + editedImage, ex);
                            // Ignore
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                        }

                        //Add image path to imagePaths
                        imagePaths.add(originalImage.getAbsolutePath());
                        // save image paths on preferneces.

                        editor.putString("imgadded", joinPaths(imagePaths));
                        // The Original path, not the Edited one, was just queued. Committing now
                        // keeps the queue available to a relaunch with "persist" before the editor
                        // walk starts.
                        editor.commit();

                        // update thumbnail.
                        try {
                            // The thumbnail is optional: any exception in this block is printed
                            // and the page is still counted.
                            File thumbDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Thumbnail/");
                            thumbDir.mkdirs();
                            BitmapFactory.Options options0 = new BitmapFactory.Options();
                            options0.inJustDecodeBounds = true;

                            FileInputStream fis0 = new FileInputStream(originalImage);
                            BitmapFactory.decodeStream(fis0, null, options0);
                            fis0.close();

                            // Aims at a 270x360 box, so a multi-megapixel frame decodes to a small
                            // bitmap.
                            int inSampleSize = ImageStore.instance.calculateInSampleSize(options0, 270, 360);

                            BitmapFactory.Options options1 = new BitmapFactory.Options();
                            if (inSampleSize > 1) {
                                options1.inSampleSize = inSampleSize;
                            }
                            options1.inPurgeable = true;
                            options1.inPreferredConfig = Bitmap.Config.RGB_565;

                            mOriginalBitmap = BitmapFactory.decodeFile(originalImage.getPath(), options1);
                            // rotate
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);

                            Bitmap mUpdatedBitmap = mOriginalBitmap;

                            // Frames wider than tall are turned to portrait, matching what
                            // rotateAndCompress later does to the full-size files.
                            if (mOriginalBitmap.getWidth() > mOriginalBitmap.getHeight()) {
                                mUpdatedBitmap = Bitmap.createBitmap(mOriginalBitmap, 0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), matrix, true);
                            }

                            // Set before the file is written; it lets the thumbnail tap open
                            // ImagePreview once saving ends.
                            hasThumbnail = true;
                            File outfile = new File(thumbDir, fileName);
                            if (outfile.exists()) {
                                outfile.delete();
                            }
                            OutputStream os0 = new FileOutputStream(outfile);
                            // Quality 60 keeps the file small; it is decoded for the preview
                            // ImageView.
                            mUpdatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, os0);
                            os0.flush();
                            os0.close();
                            // Recorded only after the write completes, so onPostExecute shows this
                            // thumbnail only when it was fully saved.
                            previewThumbPath = outfile.getAbsolutePath();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        FirebaseCrashlytics.getInstance().log("async task in pre execute");
                        isSaving = true;
                        progressDialog = new ProgressDialog(CameraNewLib.this);
                        progressDialog.setTitle("Saving");
                        progressDialog.setMessage("Please Wait....");
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        findViewById(R.id.take_picture).setEnabled(false);
                        findViewById(R.id.cancel_camera).setEnabled(false);
                        findViewById(R.id.ic_galary).setEnabled(false);
                        cameraView.setOnClickListener(null);
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        FirebaseCrashlytics.getInstance().log("async task on post execute");
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", MODE_PRIVATE).edit();

                        // Empty means no thumbnail was made or restored in this activity. A failed
                        // thumbnail for this page leaves the previous path, so the older image is
                        // shown again.
                        if (!previewThumbPath.equals("")) {
                            // set thumnail
                            editor.putString("previewthumb", previewThumbPath);
                            editor.commit();

                            ((ImageView) findViewById(R.id.img_sh)).setImageBitmap(BitmapFactory.decodeFile(previewThumbPath));
                        }

                        // The count goes up even if the Edited or Thumbnail writes failed.
                        if (fileName != null) ++pageCount;
                        FirebaseCrashlytics.getInstance().log("Pagecount:"+pageCount);
                        // Stored as a string, which onCreate parses with Integer.parseInt.
                        editor.putString("cpagecount", "" + pageCount);
                        editor.commit();

                        ((TextView) findViewById(R.id.count_of_images)).setText("" + pageCount);
                        findViewById(R.id.take_picture).setEnabled(true);
                        findViewById(R.id.ic_galary).setEnabled(true);
                        findViewById(R.id.cancel_camera).setEnabled(true);
                        isSaving = false;

                        // Also rotate the images on background thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Rotation runs on a plain thread after the controls are
                                // re-enabled, so scanning can continue while both full-size files
                                // are rewritten. fileName is read here, after doInBackground has
                                // set it.
                                String originalFile = ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Original/" + fileName;
                                rotateAndCompress(originalFile);
                                String editedFile = ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Edited/" + fileName;
                                rotateAndCompress(editedFile);
                            }
                        }).start();

                        // keepPageNo is cleared so the next capture takes a new timestamp, and the
                        // editor walk resumes on the next queued page after 500 ms.
                        if (ImageStore.instance.keepPageNo) {
                            ImageStore.instance.keepPageNo = false;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.cancel_camera).performClick();
                                }
                            }, 500);
                        }

                        super.onPostExecute(aVoid);
                    }
                }.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // auto, off, on
    private static final int[] flashModes = {
            3,
            0,
            1,
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_FOR_GALARY && resultCode == RESULT_OK) {

            // A null Intent carries no Uri, so there is nothing to import.
            if (data == null) {
                return;
            }

            Uri imageUri = data.getData();
            Bitmap bitmap = null;
            try {
                // openInputStream throws FileNotFoundException, an IOException, for an unreadable
                // Uri. bitmap then stays null and the failure toast is shown.
                InputStream image_stream = getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(image_stream);
                image_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {

                    // Brings the shorter side to 1920 pixels before orientation is corrected, e.g.
                    // 3000x4000 becomes 1920x2560.
                    Bitmap scaledbitmap = scaleDown(bitmap);

                    scaledbitmap = ImageStore.instance.rotateBitmap(scaledbitmap,
                            ImageStore.getInstance(getApplicationContext()).getExifMatrix(
                                    ThumbnailHelper.getPathFromUri(context, data.getData())));

                    ImageStore.instance.setBitmap(scaledbitmap);

                    // We have the bitmap here. Set the preview.
                    ImageView imagePreview = (ImageView) findViewById(R.id.img_sh);
                    imagePreview.setImageBitmap(scaledbitmap);
                    // Shown before the save finishes; the count is raised only in
                    // GalleryImportTask.onPostExecute.
                    Toast.makeText(this, "Image added from gallary", Toast.LENGTH_SHORT).show();

                    new GalleryImportTask().execute();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(this, "failed to read file.", Toast.LENGTH_LONG).show();
            }
        }

        // RESULT_OK from the preview discards the newest page. That needs imagePaths to be
        // non-empty, or remove(-1) throws.
        if (requestCode == REQUEST_CODE_FOR_PREVIEW) {
            // Handle preview.
            if (resultCode == RESULT_OK) {

                --pageCount;
                SharedPreferences.Editor editor = context.getSharedPreferences("Settings", MODE_PRIVATE).edit();
                imagePaths.remove(imagePaths.size()-1);
                editor.putString("imgadded", joinPaths(imagePaths));
                editor.putString("cpagecount", "" + pageCount);
                editor.commit();
                ((ImageView) findViewById(R.id.img_sh)).setImageBitmap(null);
                ((TextView) findViewById(R.id.count_of_images)).setText("" + pageCount);
                hasThumbnail = false;
            }

            // The preview ends the activity whatever its result, with "dopersist" set.
            Intent intent = new Intent();
            intent.putExtra("dopersist", true);
            setResult(RESULT_OK, intent);
            finish();
        }

        if (requestCode == REQUEST_CODE_FOR_EDITOR) {
            // Any result other than RESULT_OK stops the walk and ends the activity with RESULT_OK.
            if (resultCode == RESULT_OK) {
                if (imagePaths.size() > 0) {
                    // Same step as the cancel_camera handler, but totalPages is not recomputed
                    // here, so titles keep counting against the earlier size.
                    String fullPath = imagePaths.remove(0);
                    int extPosition = fullPath.lastIndexOf('.');
                    int underscorePosition = fullPath.lastIndexOf('_');
                    // The number is the text between the last '_' and the last '.', so
                    // /doc/Original/Page_12345.jpg gives 12345. A path without that shape makes
                    // substring or parseLong throw.
                    String pageNo = fullPath.substring(underscorePosition + 1, extPosition);
                    ImageStore.instance.pageNo = Long.parseLong(pageNo);
                    // The next capture or import writes under this page's number and then
                    // continues the walk.
                    ImageStore.instance.keepPageNo = true;

                    // open preview for effects
                    Intent intent = new Intent(context, EffectOnImage.class);
                    intent.putExtra("image-path", fullPath);
                    ++currentPage;
                    // With three pages queued when the walk began, the second launch is titled
                    // "2/3".
                    intent.putExtra("pagetitle", "" + currentPage + "/" + totalPages);
                    startActivityForResult(intent, REQUEST_CODE_FOR_EDITOR);

                } else {
                    // The queue is empty, so every page has been through the editor.
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Tells the caller the screen was left without finishing the walk.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FirebaseCrashlytics.getInstance().log("in orientation change");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must provide camera, take_picture, cancel_camera, ic_galary, img_sh,
        // count_of_images and toolbar, all looked up by id in this class.
        setContentView(R.layout.camera_new_lib);

        // Starts empty and is replaced below when a saved queue is restored.
        imagePaths = new ArrayList<>();


        context = this;

        cameraView = (CameraView) findViewById(R.id.camera);
        // Applies the starting flash mode, flashModes[1].
        cameraView.setFlash(flashModes[flashIndex]);
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }

        // Starts the editor walk, or resumes it through performClick. Each press recomputes
        // totalPages from the remaining queue, takes the oldest path and opens EffectOnImage for
        // it. With an empty queue the activity ends with RESULT_CANCELED.
        findViewById(R.id.cancel_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counted before removal, so with three queued paths the first title is "1/3".
                totalPages = imagePaths.size();

                if (imagePaths.size() > 0) {
                    String fullPath = imagePaths.remove(0);
                    int extPosition = fullPath.lastIndexOf('.');
                    int underscorePosition = fullPath.lastIndexOf('_');
                    String pageNo = fullPath.substring(underscorePosition + 1, extPosition);
                    // The next capture or import then writes under this page's number.
                    ImageStore.instance.pageNo = Long.parseLong(pageNo);
                    ImageStore.instance.keepPageNo = true;

                    // open preview for effects
                    Intent intent = new Intent(context, EffectOnImage.class);
                    intent.putExtra("image-path", fullPath);
                    ++currentPage;
                    intent.putExtra("pagetitle", "" + currentPage + "/" + totalPages);
                    startActivityForResult(intent, REQUEST_CODE_FOR_EDITOR);

                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Opens ImagePreview only when a thumbnail exists, no save is running and the Edited file
        // for the current page number exists.
        findViewById(R.id.img_sh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasThumbnail && !isSaving) {
                    File docDir = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName +
                            "/");
                    // Uses the current pageNo: the latest capture's number or the restored
                    // "previewpageno".
                    String file = "Edited/Page_" + ImageStore.instance.pageNo + ".jpg";
                    File editedFile = new File(docDir, file);
                    if (editedFile.exists()) {
                        Intent intent = new Intent(CameraNewLib.this, ImagePreview.class);
                        startActivityForResult(intent, REQUEST_CODE_FOR_PREVIEW);
                    }
                }
            }
        });

        findViewById(R.id.ic_galary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_FOR_GALARY);
            }
        });

        ImageView clickable = (ImageView) findViewById(R.id.take_picture);
        if (clickable != null) {
            clickable.setOnClickListener(takePictureListener);
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Restores the previous session only when the caller passes persist=true. Otherwise
            // the count starts at zero and the queue empty.
            if (b.getBoolean("persist")) {
                SharedPreferences preferences = context.getSharedPreferences("Settings", MODE_PRIVATE);
                previewThumbPath = preferences.getString("previewthumb", "");
                if (!previewThumbPath.equals("")) {
                    hasThumbnail = true;
                    isSaving = false;
                    ((ImageView) findViewById(R.id.img_sh)).setImageBitmap(BitmapFactory.decodeFile(previewThumbPath));
                }
                // The default "0" makes a missing value parse to zero.
                pageCount = Integer.parseInt(preferences.getString("cpagecount", "0"));
                ((TextView) findViewById(R.id.count_of_images)).setText("" + pageCount);

                // Restored so the thumbnail tap finds the Edited file of the last saved page.
                ImageStore.instance.pageNo = preferences.getLong("previewpageno", 0);

                String imagesadd = preferences.getString("imgadded", "");
                // "".split(",") would yield one empty path, so an empty value keeps the new empty
                // list.
                if (!imagesadd.equals("")) {
                    imagePaths = parsePathList(imagesadd);
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title "Flash" is also how onOptionsItemSelected recognises the item.
        MenuItem menuItem = menu.add("Flash");
        menuItem.setIcon(flashIcons[flashIndex]);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run before the looper stops. Plain quit, the only
        // choice below API 18, drops all pending messages.
        if (backgroundHandler != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }

            backgroundHandler = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text = item.getTitle().toString();
        if (text.equals("Flash")) {
            if (cameraView != null) {
                // Cycles the index 1, 2, 0, 1 and so on, changing the icon and the camera flash
                // together.
                flashIndex = (flashIndex + 1) % flashModes.length;
                item.setIcon(flashIcons[flashIndex]);
                cameraView.setFlash(flashModes[flashIndex]);
            }
        }
        // Returning false lets other handlers also see the selection.
        return false;
    }

    @Override
    protected void onPause() {
        Log.e("", "cameraview paused");
        FirebaseCrashlytics.getInstance().log("on pause of cameraview");
        super.onPause();
        // The camera is released when the activity leaves the foreground and reopened in onResume.
        cameraView.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty grantResults array, as after a cancelled request, leaves the flag
                // unset, so the request is made again on the next resume.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionDenied = true;
                    Toast.makeText(this, R.string.camera_permission_not_granted,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("", "cameraview resumed");
        FirebaseCrashlytics.getInstance().log("on resume of cameraview");
        // start camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // start camera.
            FirebaseCrashlytics.getInstance().log("start camera after camera permission");
            // Starts only with CAMERA granted; until then capture does nothing visible, while
            // gallery import still works.
            cameraView.start();
        } else if (!cameraPermissionDenied) {
            // The system dialog pauses the activity, so this permission check runs again when it
            // returns; after a denial it asks no more, and the gallery button still works.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }

    }

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Set after an explicit denial; from then on onResume stops requesting the permission for the
     * life of this activity.
     */
    private boolean cameraPermissionDenied = false;
    private Handler backgroundHandler;


}
