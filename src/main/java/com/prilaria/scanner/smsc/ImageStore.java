package com.prilaria.scanner.smsc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's storage of documents and of the page being worked on. A document is the folder
 * rootDir/docName with the page folders Original, Edited, Thumbnail (Page_pageNo.jpg), OCR and
 * MNLOCR (Page_pageNo.txt).
 */
public class ImageStore {

    /**
     * Scans a day for users who are not subscribed.
     */
    public static final int DAILY_SCAN_QUOTA = 10;

    private static final String[] PAGE_FOLDERS = {"Original", "Edited", "Thumbnail", "OCR", "MNLOCR"};

    public static ImageStore instance = null;
    /**
     * filesDir/SmartScan, set by getInstance.
     */
    public static String rootDir = null;

    public String docName = null;
    public long pageNo = 0;
    /**
     * When false, the next "Original" save starts a new page number; when true the current
     * pageNo is reused.
     */
    public boolean keepPageNo = false;
    /**
     * Set by the single-page Crop and Rotate menus: that screen saves the Edited page itself.
     */
    public boolean savesEditedPage = false;
    /**
     * Folder names of the documents, as the last loadDocuments found them.
     */
    public ArrayList<String> docNames = new ArrayList<String>();

    private Context context = null;
    private Bitmap bitmap = null;

    private ImageStore(Context context) {
        this.context = context;
        rootDir = context.getFilesDir().getAbsolutePath() + "/SmartScan";
    }

    /**
     * The singleton; a new one is made only for another application (a new process or test).
     */
    public static ImageStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ImageStore(app);
        }
        return instance;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Writes the current bitmap as rootDir/docName/folder/Page_pageNo.jpg and returns its path.
     * An "Original" save without keepPageNo starts a new page (the current time in ms); the
     * "Edited" save of the same page reuses that number and also writes the Thumbnail.
     */
    public synchronized String savePage(String folder) {
        if (folder.equals("Original") && !keepPageNo) {
            long now = System.currentTimeMillis();
            pageNo = now > pageNo ? now : pageNo + 1;
        }
        File dir = new File(rootDir + "/" + docName + "/" + folder + "/");
        dir.mkdirs();
        File file = new File(dir, "Page_" + pageNo + ".jpg");
        writeJpeg(bitmap, file, 100);
        if (folder.equals("Edited")) {
            File thumbDir = new File(rootDir + "/" + docName + "/Thumbnail/");
            thumbDir.mkdirs();
            // Fitted into 270x360, as the camera's thumbnails are.
            float scale = Math.min(1f, Math.min(270f / bitmap.getWidth(), 360f / bitmap.getHeight()));
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            writeJpeg(thumb, new File(thumbDir, file.getName()), 60);
        }
        return file.getAbsolutePath();
    }

    private void writeJpeg(Bitmap b, File file, int quality) {
        try {
            OutputStream os = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("ImageStore", "Cannot write " + file, e);
        }
    }

    /**
     * Writes the bitmap as rootDir/name (PNG for a .png name, else JPEG) and returns the file.
     */
    public File saveBitmap(Bitmap b, String name) {
        File dir = new File(rootDir + "/");
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            OutputStream os = new FileOutputStream(file);
            b.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("ImageStore", "Cannot write " + file, e);
        }
        return file;
    }

    /**
     * Recognises the text of the page at editedPath and writes it to its OCR twin
     * (/Edited/ -> /OCR/, .jpg -> .txt). Nothing is written when no recogniser is available.
     */
    public void extractTextToFile(String editedPath) {
        Bitmap page = BitmapFactory.decodeFile(editedPath);
        if (page == null) {
            return;
        }
        TextRecognizer recognizer = new TextRecognizer.Builder(context).build();
        try {
            if (!recognizer.isOperational()) {
                Log.e("ImageStore", "text recognizer is not operational");
                return;
            }
            SparseArray<TextBlock> blocks = recognizer.detect(new Frame.Builder().setBitmap(page).build());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < blocks.size(); i++) {
                text.append(blocks.valueAt(i).getValue()).append("\n");
            }
            File ocrFile = new File(editedPath.replace("/Edited/", "/OCR/").replace(".jpg", ".txt"));
            ocrFile.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(ocrFile);
            os.write(text.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException e) {
            Log.e("ImageStore", "Cannot write the text of " + editedPath, e);
        } finally {
            recognizer.release();
        }
    }

    /**
     * The scan limit of users who are not subscribed: countThisScan true counts one scan (before
     * each captured or imported image), false only asks whether one more may start.
     */
    public boolean canScan(boolean countThisScan) {
        if (MainActivity.isSubscribed) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int used = today.equals(sp.getString("scanday", "")) ? sp.getInt("scancount", 0) : 0;
        if (used >= DAILY_SCAN_QUOTA) {
            return false;
        }
        if (countThisScan) {
            sp.edit().putString("scanday", today).putInt("scancount", used + 1).commit();
        }
        return true;
    }

    /**
     * Tells the user that today's free scans are used up and offers UpgradePage.
     */
    public void showScanLimitDialog(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle("Scan limit reached")
                .setMessage("You have used today's " + DAILY_SCAN_QUOTA + " free scans. Upgrade to Premium for unlimited scans.")
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.startActivity(new Intent(ctx, UpgradePage.class));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The bitmap transformed by the matrix; the same bitmap for no matrix or the identity.
     */
    public Bitmap rotateBitmap(Bitmap b, Matrix matrix) {
        if (b == null || matrix == null || matrix.isIdentity()) {
            return b;
        }
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    /**
     * The matrix that turns the image at path upright by its EXIF orientation; the identity when
     * there is none or the file cannot be read.
     */
    public Matrix getExifMatrix(String path) {
        return exifMatrix(path);
    }

    private static Matrix exifMatrix(String path) {
        Matrix matrix = new Matrix();
        if (path == null) {
            return matrix;
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.e("ImageStore", "No EXIF in " + path);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }

    /**
     * Decodes the image file and turns it upright by its EXIF orientation; null when it cannot be
     * decoded.
     */
    public static Bitmap loadOrientedBitmap(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        Matrix matrix = exifMatrix(path);
        if (b == null || matrix.isIdentity()) {
            return b;
        }
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    /**
     * Decodes the image file sampled down to about 720x960, for lists and pagers.
     */
    public Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, 720, 960);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size (1 when the
     * image is already smaller).
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The whole file as UTF-8 text; "" when it cannot be read.
     */
    public String readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("ImageStore", "Cannot read " + file);
            return "";
        }
    }

    /**
     * Copies the rest of in to out; closes neither.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Swaps the two pages (file names such as "Page_12.jpg") in every page folder of the current
     * document, so that they change places in the page order.
     */
    public void renameDocPages(String first, String second) {
        File docDir = new File(rootDir + "/" + docName + "/");
        for (String folder : PAGE_FOLDERS) {
            File dir = new File(docDir, folder);
            if (!dir.isDirectory()) {
                continue;
            }
            String a = first;
            String b = second;
            if (folder.endsWith("OCR")) {
                a = first.replace(".jpg", ".txt");
                b = second.replace(".jpg", ".txt");
            }
            File fileA = new File(dir, a);
            File fileB = new File(dir, b);
            File temp = new File(docDir, "swap.tmp");
            boolean hadA = fileA.exists();
            if (hadA) {
                fileA.renameTo(temp);
            }
            if (fileB.exists()) {
                fileB.renameTo(fileA);
            }
            if (hadA) {
                temp.renameTo(fileB);
            }
        }
    }

    /**
     * Ads are off for subscribed users.
     */
    public boolean checkAdFree() {
        return MainActivity.isSubscribed;
    }
}
