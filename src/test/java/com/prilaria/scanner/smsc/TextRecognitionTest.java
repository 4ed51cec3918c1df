/*
 * Tests the page-text screens end to end, with native graphics so drawn bitmaps hold real pixels
 * for recognition and cropping. Pages sit under SmartScan/<doc>/Edited, and their text goes to
 * sibling OCR or MNLOCR folders under the same page name with .txt. Each screen is built directly
 * from the intent the previous one started, and its result is fed back through receiveResult, so a
 * test follows the chain of screens without a real task stack. Recognition and saving run in the
 * background, so tests wait with await, which polls the main looper for up to a minute and fails
 * on timeout.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Page text (ExtractResult, EditOCRText), SelectTextOCR and CropImageSimple. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRecognitionTest {
    /**
     * The application context whose files dir both the tests and the activities use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageTextFromRowIconThenEdit() throws Exception {
        // The page's OCR file is derived by swapping the Edited folder for OCR and .jpg for .txt,
        // giving SmartScan/Letters/OCR/Page_1700000000000.txt.
        File edited = addPage(app, "Letters", 1700000000000L, "INVOICE NUMBER", "PAID IN FULL");
        File ocr = new File(edited.getPath().replace("/Edited/", "/OCR/").replace(".jpg", ".txt"));
        // start builds MainActivity directly; unlike startApp it neither resets statics nor grants
        // permissions.
        MainActivity main = start(null);
        PageEditorFragment pef = openDocument(main);
        // The page adapter fills in the background, so the test waits for its single row.
        await(() -> pef.pageAdapter.getCount() == 1);

        // The page row's text icon opens ExtractResult on the Edited page.
        View row = pef.pageAdapter.getView(0, null, pef.pageList);
        row.findViewById(R.id.ocr_page).performClick();
        Intent open = next(main, ExtractResult.class);
        assertEquals(edited.getAbsolutePath(), open.getStringExtra("image-path"));

        // No text yet: ExtractResult recognises the printed words into the OCR/ file and shows them.
        assertFalse(ocr.exists());
        ExtractResult er = Robolectric.buildActivity(ExtractResult.class, open).setup().get();
        // Recognition is in the background, so the test waits until the text view is no longer
        // empty.
        await(() -> !text(er, R.id.extracted_text).isEmpty());
        assertTrue(text(er, R.id.extracted_text), text(er, R.id.extracted_text).contains("INVOICE NUMBER"));
        // The recognised words are also written to the OCR file.
        assertTrue(read(ocr).contains("PAID IN FULL"));

        // Edit -> EditOCRText on that file; Apply saves; the edit shows on return.
        er.onOptionsItemSelected(menuItem(er, "Edit"));
        ShadowActivity.IntentForResult edit = shadowOf(er).getNextStartedActivityForResult();
        assertEquals(ocr.getAbsolutePath(), edit.intent.getStringExtra("txt-path"));
        EditOCRText editor = Robolectric.buildActivity(EditOCRText.class, edit.intent).setup().get();
        EditText field = editor.findViewById(R.id.extracted_texts);
        assertTrue(field.getText().toString().contains("INVOICE NUMBER"));
        field.setText("Invoice 42 paid");
        // Apply writes the field's text exactly, replacing the recognised text, then finishes.
        editor.onOptionsItemSelected(menuItem(editor, "Apply"));
        assertTrue(editor.isFinishing());
        assertEquals("Invoice 42 paid", read(ocr));
        // Returning the editor's result to ExtractResult makes it show the edited file's text.
        shadowOf(er).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Invoice 42 paid", text(er, R.id.extracted_text));
    }

    @Test
    public void extractResultKeepsExistingTextAndCopesWithUnreadablePage() throws Exception {
        // ExtractResult is built straight from an intent here, so the ImageStore singleton is
        // created first from the application context.
        ImageStore.getInstance(app);
        // An OCR/ file already there is shown as it is; the page is not recognised again.
        File edited = addPage(app, "Kept", 1L, "PRINTED WORDS");
        File ocr = writeText(new File(app.getFilesDir(), "SmartScan/Kept/OCR/Page_1.txt"), "earlier text");
        ExtractResult er = Robolectric.buildActivity(ExtractResult.class,
                new Intent(app, ExtractResult.class).putExtra("image-path", edited.getAbsolutePath())).setup().get();
        // The existing file's text is shown at once, and no dialog appears.
        assertEquals("earlier text", text(er, R.id.extracted_text));
        assertNull(ShadowDialog.getLatestDialog());

        // A page that cannot be decoded: no text file, a message, and Edit still creates the file.
        File bad = writeText(new File(app.getFilesDir(), "SmartScan/Bad/Edited/Page_2.jpg"), "not an image");
        ExtractResult er2 = Robolectric.buildActivity(ExtractResult.class,
                new Intent(app, ExtractResult.class).putExtra("image-path", bad.getAbsolutePath())).setup().get();
        await(() -> !text(er2, R.id.extracted_text).isEmpty());
        // When nothing is recognised, the view shows this fixed message and no OCR file is
        // written.
        assertEquals("No text could be recognised on this page.", text(er2, R.id.extracted_text));
        er2.onOptionsItemSelected(menuItem(er2, "Edit"));
        Intent edit = shadowOf(er2).getNextStartedActivityForResult().intent;
        EditOCRText editor = Robolectric.buildActivity(EditOCRText.class, edit).setup().get();
        // With no OCR file, the editor starts empty, and Apply creates OCR/Page_2.txt.
        assertEquals("", ((EditText) editor.findViewById(R.id.extracted_texts)).getText().toString());
        ((EditText) editor.findViewById(R.id.extracted_texts)).setText("typed by hand");
        editor.onOptionsItemSelected(menuItem(editor, "Apply"));
        assertEquals("typed by hand", read(new File(app.getFilesDir(), "SmartScan/Bad/OCR/Page_2.txt")));

        // Leaving the editor by Up writes nothing and reports no edit.
        EditOCRText back = Robolectric.buildActivity(EditOCRText.class,
                new Intent(app, EditOCRText.class).putExtra("txt-path", ocr.getAbsolutePath())).setup().get();
        ((EditText) back.findViewById(R.id.extracted_texts)).setText("discarded");
        // A menu item with android.R.id.home acts as the Up button.
        MenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);
        back.onOptionsItemSelected(home);
        assertTrue(back.isFinishing());
        // Up finishes with RESULT_CANCELED and leaves the file's earlier text untouched.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertEquals("earlier text", read(ocr));
    }

    /** Taps SelectTextOCR's page at image point (x,y), without a drag. */
    private static void tap(SelectTextOCR a, float x, float y) {
        android.widget.ImageView img = a.findViewById(R.id.drawimg);
        float[] p = {x, y};
        // The ImageView's current matrix maps image pixels to view coordinates, so callers name
        // points on the page whatever the display scale.
        img.getImageMatrix().mapPoints(p);
        // A down and an up at the same point, 20 ms apart and with no move between them.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    /** Drags a column on SelectTextOCR's page from image point (x1,y1) to (x2,y2). */
    private static void drawColumn(SelectTextOCR a, float x1, float y1, float x2, float y2) {
        android.widget.ImageView img = a.findViewById(R.id.drawimg);
        float[] p = {x1, y1, x2, y2};
        img.getImageMatrix().mapPoints(p);
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // One move straight to the end point, then the up there, forms the drag.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    private static void assertColumn(String line, float... expected) {
        // A column line holds four comma-separated integers. Each may differ from the expected
        // value by up to 12, allowing for rounding through matrix mapping and scaling.
        String[] v = line.split(",");
        assertEquals(line, 4, v.length);
        for (int i = 0; i < 4; i++) assertEquals(line, expected[i], Integer.parseInt(v[i]), 12);
    }

    @Test
    public void selectTextDetectsLanguageAndWritesDrawnColumn() throws Exception {
        // A 1000x500 page with three lines of English.
        File page = writeJpeg(page(1000, 500, "The quick brown fox jumps over the lazy dog",
                "and this is plainly an English sentence", "written for the scanner to read"),
                new File(app.getFilesDir(), "SmartScan/Notes/Edited/Page_7.jpg"));
        SelectTextOCR a = Robolectric.buildActivity(SelectTextOCR.class,
                new Intent(app, SelectTextOCR.class).putExtra("pickby", page.getAbsolutePath())).setup().get();
        idle();
        // The page is shown scaled to 1024 wide; its language is recognised from its pixels.
        assertEquals(new Rect(0, 0, 1024, 512), ((CropImageView) a.findViewById(R.id.zoomableImageView)).getCropRect());
        // Language detection runs in the background, so the test waits for ocrLanguage to be set.
        await(() -> a.ocrLanguage != null);
        assertEquals("en", a.ocrLanguage);
        assertEquals("English", text(a, R.id.lang_opt));

        tap(a, 950, 480); // a tap before any column keeps the done button
        assertTrue(((FloatingActionButton) a.findViewById(R.id.fabBtn)).isOrWillBeShown());
        // The drag from image point (100,40) to (600,400) should give one column.
        drawColumn(a, 100, 40, 600, 400);
        tap(a, 950, 480); // and a later tap adds no column from the last drag's end
        assertEquals(1, a.columnRects.size());
        a.findViewById(R.id.fabBtn).performClick();
        // Done saves in the background, so the test waits until the screen finishes.
        await(a::isFinishing);
        assertNull(ShadowDialog.getLatestDialog()); // no language warning
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(page.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("filepath"));
        // The MNLOCR file has a status line naming the language, then one line per column.
        String[] lines = read(new File(app.getFilesDir(), "SmartScan/Notes/MNLOCR/Page_7.txt")).split("\n");
        assertEquals(2, lines.length);
        assertEquals("inprogress[English]", lines[0]);
        // Traced: 100→250, 40→100, 600→1500, 400→1000, each ×2.5.
        assertColumn(lines[1], 250, 100, 1500, 1000); // a Latin-script language: columns x2.5
    }

    @Test
    public void selectTextRefusesSmallColumnWarnsOnceKeepsLanguageAndRotation() throws Exception {
        // An all-white 800x400 page gives nothing to recognise.
        Bitmap blank = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File page = writeJpeg(blank, new File(app.getFilesDir(), "SmartScan/Blank/Edited/Page_3.jpg"));
        SelectTextOCR a = Robolectric.buildActivity(SelectTextOCR.class,
                new Intent(app, SelectTextOCR.class).putExtra("pickby", page.getAbsolutePath())).setup().get();
        idle();

        drawColumn(a, 10, 10, 50, 50); // under 1% of the page
        // The refused column is not stored, and a toast says why.
        assertEquals(0, a.columnRects.size());
        assertEquals("too small", ShadowToast.getTextOfLatestToast());

        // English chosen and no language detected on a blank page: the first done only warns.
        a.findViewById(R.id.fabBtn).performClick();
        idle();
        // The first done only shows a warning dialog, and the screen stays open.
        assertFalse(a.isFinishing());
        android.app.Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(findText(warning.getWindow().getDecorView(), "Make sure you selected correct language to detect text on image."));

        // Choosing Hindi from the language list: saved with one whole-page column, unscaled.
        a.findViewById(R.id.lang_opt).performClick();
        idle();
        // The language sheet's rows sit under the first child of the dialog's content view.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        View hindi = findText(sheet, "Hindi");
        assertNotNull(hindi);
        hindi.performClick();
        idle();
        assertEquals("Hindi", text(a, R.id.lang_opt));
        // Rotate turns the page; on done the page file itself is written turned.
        a.onOptionsItemSelected(menuItem(a, "Rotate"));
        a.findViewById(R.id.fabBtn).performClick();
        await(a::isFinishing);
        // Traced: 800x400 is shown at 1024x512, and after the quarter turn the whole-page column
        // spans 512 by 1024. It is written without the ×2.5 scale used for English.
        assertEquals("inprogress[Hindi]\n0,0,512,1024",
                read(new File(app.getFilesDir(), "SmartScan/Blank/MNLOCR/Page_3.txt")));
        // The file on disk is rewritten turned: the former width 800 is now its height.
        assertEquals(800, BitmapFactory.decodeFile(page.getAbsolutePath()).getHeight());
    }

    private static View findText(View v, String t) {
        // Matches the first TextView, depth first, whose text equals t exactly.
        return findView(v, x -> x instanceof TextView && t.contentEquals(((TextView) x).getText()));
    }

    @Test
    public void selectTextTakesPhotoOrPickedImageAndClosesOnCancel() throws Exception {
        // FileProvider's static cache may hold roots for an earlier test's files dir; clearing it
        // makes the output URI resolve here.
        forgetFileProviderRoots();
        // Camera: the photo is written through this app's FileProvider, then opened.
        SelectTextOCR cam = Robolectric.buildActivity(SelectTextOCR.class,
                new Intent(app, SelectTextOCR.class).putExtra("pickby", "camera")).setup().get();
        ShadowActivity.IntentForResult shot = shadowOf(cam).getNextStartedActivityForResult();
        // The camera is started with request code 1; the gallery below uses 2.
        assertEquals(1, shot.requestCode);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, out.getAuthority());
        // The test writes a 600x900 photo through the output URI, then delivers RESULT_OK.
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            page(600, 900, "photo").compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(cam).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertFalse(cam.isFinishing());
        // The longer side is scaled to 1024: 600 × 1024 / 900 = 682.7, cut to 682.
        assertEquals(new Rect(0, 0, 682, 1024), ((CropImageView) cam.findViewById(R.id.zoomableImageView)).getCropRect());

        // Gallery: the picked image is copied to the temp file and opened.
        File picked = writeJpeg(page(900, 300, "picked"), new File(app.getCacheDir(), "pick.jpg"));
        SelectTextOCR gal = Robolectric.buildActivity(SelectTextOCR.class,
                new Intent(app, SelectTextOCR.class).putExtra("pickby", "galary")).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(gal).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        shadowOf(gal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertFalse(gal.isFinishing());
        // 900x300 becomes 1024 × 341: 300 × 1024 / 900 = 341.3, cut to 341.
        assertEquals(new Rect(0, 0, 1024, 341), ((CropImageView) gal.findViewById(R.id.zoomableImageView)).getCropRect());
        // The temp file is a copy of the picked image at its own size, still 300 high.
        assertEquals(300, BitmapFactory.decodeFile(SelectTextOCR.tempImagePath).getHeight());

        // Cancelling the picker closes the screen.
        SelectTextOCR none = Robolectric.buildActivity(SelectTextOCR.class,
                new Intent(app, SelectTextOCR.class).putExtra("pickby", "galary")).setup().get();
        // A cancelled picker result finishes the screen.
        shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(none.isFinishing());
    }

    @Test
    public void cropImageSimpleReturnsCroppedFile() throws Exception {
        ImageStore.getInstance(app);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        // Clipping to the right half before the second fill leaves the left half red and the right
        // half blue.
        c.clipRect(200, 0, 400, 300);
        c.drawColor(Color.BLUE);
        File f = writeJpeg(b, new File(app.getCacheDir(), "crop.jpg"));
        Intent start = new Intent(app, CropImageSimple.class).putExtra("image-path", f.getAbsolutePath());

        CropImageSimple a = Robolectric.buildActivity(CropImageSimple.class, start).setup().get();
        CropImageView view = a.findViewById(R.id.cropImageView);
        // The initial crop rectangle covers the whole 400x300 image.
        assertEquals(new Rect(0, 0, 400, 300), view.getCropRect());
        view.setCropRect(new Rect(220, 50, 380, 250)); // the user's drag: inside the blue half
        a.onOptionsItemSelected(menuItem(a, "Crop"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap out = BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("temppath"));
        // The crop is 380 − 220 = 160 wide and 250 − 50 = 200 high.
        assertEquals(160, out.getWidth());
        assertEquals(200, out.getHeight());
        int px = out.getPixel(80, 100);
        // The centre pixel must be strongly blue; the loose bounds allow for JPEG colour error.
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);

        // Up cancels without a path.
        CropImageSimple up = Robolectric.buildActivity(CropImageSimple.class, start).setup().get();
        // Up cancels, with no result intent and so no path.
        up.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertNull(shadowOf(up).getResultIntent());
    }
}
