/*
 * Tests that take PageEditorFragment's editing screens through the request codes the fragment
 * uses. Each child activity is built from the intent the editor started, read with next(main, X).
 * Its result is handed back by calling editor.onActivityResult directly. openLetter seeds a
 * one-page document, a white sheet on a dark desk, so crop detection and effects can be checked by
 * the green channel at known points. Every test calls openLetter first, since it sets the main,
 * editor and doc fields.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.widget.ListView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Editing a page in PageEditorFragment, and importing pictures inside a document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditChainTest {
    /**
     * The main, editor and doc fields are set by openLetter and used by every test and helper that
     * follows it.
     */
    private MainActivity main;
    private PageEditorFragment editor;
    private File doc;

    /** Crop (PerspectiveCrop, request 3) -> Rotate (4) -> EffectOnImage (5) gives a turned, cropped Edited page. */
    @Test
    public void cropRotateEffectsChain() throws Exception {
        openLetter();
        // The chain's entry in PageEditorFragment: back from Rotate re-crops the page from its Original.
        editor.onActivityResult(4, Activity.RESULT_CANCELED, null);
        // crop() runs PerspectiveCrop on the editor's request and returns its result, which is
        // about 400x580, the size of the sheet.
        Bitmap cropped = crop();
        // A successful crop under code 3 moves on to Rotate. Reading the next intent as Rotate
        // checks that the editor started it.
        editor.onActivityResult(3, Activity.RESULT_OK, null);
        Rotate rotate = Robolectric.buildActivity(Rotate.class, next(main, Rotate.class)).setup().get();
        rotate.findViewById(R.id.rotate_right).performClick();
        rotate.onOptionsItemSelected(menuItem(rotate, "Apply"));
        // Rotate's own result code, passed back under 4, moves the chain on to EffectOnImage.
        editor.onActivityResult(4, shadowOf(rotate).getResultCode(), null);
        EffectOnImage effects = Robolectric.buildActivity(EffectOnImage.class, next(main, EffectOnImage.class)).setup().get();
        effects.onOptionsItemSelected(menuItem(effects, "Apply"));
        idle();
        editor.onActivityResult(5, shadowOf(effects).getResultCode(), null);

        Bitmap edited = page("Edited");
        // One quarter turn swaps the sides, so the Edited page's width equals the cropped height
        // and its height equals the cropped width.
        assertEquals(cropped.getHeight(), edited.getWidth());
        assertEquals(cropped.getWidth(), edited.getHeight());
        // A point at one twentieth of each side lies inside the sheet. It reads near white there,
        // where the desk would read about 40.
        assertTrue("the sheet, not the desk", grey(edited, edited.getWidth() / 20, edited.getHeight() / 20) > 200);
        assertTrue(page("Thumbnail").getWidth() > page("Thumbnail").getHeight());
        // The Original keeps its 600 width: nothing in the chain writes to it.
        assertEquals(600, page("Original").getWidth());
    }

    /** The page menu: Crop and Rotate save the page themselves (ImageStore.savesEditedPage), Revert restores the Original. */
    @Test
    public void pageMenuEdits() throws Exception {
        openLetter();
        editor.onOptionsItemSelected(menuItem(main, "Crop"));
        // The menu's Crop sets savesEditedPage before PerspectiveCrop starts, and the crop clears
        // it when it saves the page itself.
        assertTrue(ImageStore.instance.savesEditedPage);
        crop();
        assertFalse(ImageStore.instance.savesEditedPage);
        // Code 6 is the page menu's edit result. It is given after the crop has already saved the
        // Edited page.
        editor.onActivityResult(6, Activity.RESULT_OK, null);
        assertSheet(page("Edited"));

        editor.onOptionsItemSelected(menuItem(main, "Rotate"));
        Rotate rotate = Robolectric.buildActivity(Rotate.class, next(main, Rotate.class)).setup().get();
        rotate.findViewById(R.id.rotate_left).performClick();
        rotate.onOptionsItemSelected(menuItem(rotate, "Apply"));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
        assertFalse(ImageStore.instance.savesEditedPage);
        // A left quarter turn of the portrait sheet leaves the saved Edited page landscape.
        assertTrue(page("Edited").getWidth() > page("Edited").getHeight());

        editor.onOptionsItemSelected(menuItem(main, "Revert"));
        Revert revert = Robolectric.buildActivity(Revert.class, next(main, Revert.class)).setup().get();
        // Revert needs no input: once idle, it has already finished with RESULT_OK.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(revert).getResultCode());
        // The Edited page is the 800-high Original again, with the dark desk back at its corner.
        assertEquals(800, page("Edited").getHeight());
        assertTrue("the desk is back", grey(page("Edited"), 4, 4) < 100);
    }

    /** "Enhance" in the list menu: effects on the page last tapped (row 0) saved as its Edited page and Thumbnail; nothing else changes. */
    @Test
    public void enhanceTheTappedPage() throws Exception {
        // A second page, numbered 2000, whose bytes must not change, to show that Enhance touches
        // only the tapped row.
        File second = addPage(RuntimeEnvironment.getApplication(), "Letter", 2000, "SECOND");
        byte[] secondBefore = Files.readAllBytes(second.toPath());
        openLetter();
        editor.onOptionsItemSelected(menuItem(main, "Enhance"));
        // Row 0 is page 1000, the page Enhance works on.
        assertEquals(1000, ImageStore.instance.pageNo);
        EffectOnImage effects = Robolectric.buildActivity(EffectOnImage.class, next(main, EffectOnImage.class)).setup().get();
        effects.findViewById(R.id.effect_bw).performClick();
        effects.onOptionsItemSelected(menuItem(effects, "Apply"));
        idle();
        editor.onActivityResult(6, shadowOf(effects).getResultCode(), null);
        idle();
        // Black and white pushes the grey-40 desk below 10 while the sheet stays above 245.
        assertTrue("the desk turned black", grey(page("Edited"), 4, 4) < 10);
        assertTrue("the sheet stays white", grey(page("Edited"), 300, 600) > 245);
        // A 600x800 page gives a thumbnail 270 wide, a scale of 0.45.
        assertEquals(270, page("Thumbnail").getWidth());
        // Above 25 allows for JPEG noise around the desk's grey 40.
        assertTrue("the Original keeps its desk", grey(page("Original"), 4, 4) > 25);
        assertArrayEquals(secondBefore, Files.readAllBytes(second.toPath()));
        // Two files in every page folder and two list rows: Enhance replaced page 1000 and added
        // no page.
        for (String folder : FOLDERS) assertEquals(folder, 2, pages(new File(doc, folder)).length);
        assertEquals(2, ((ListView) editor.getView().findViewById(R.id.page_list_edit)).getAdapter().getCount());
    }

    /** "Import from Gallery" in a document -> AlbumSelectActivity (request 2000) -> a page added. */
    @Test
    public void importIntoDocument() throws Exception {
        openLetter();
        editor.onOptionsItemSelected(menuItem(main, "Import from Gallery"));
        // The album picker is started with a "limit" extra of 1000.
        assertEquals(1000, next(main, AlbumSelectActivity.class).getIntExtra("limit", 0));
        File picked = writeJpeg(TestPages.page(300, 500, "IMPORTED"), new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"));
        ArrayList<Image> images = new ArrayList<>();
        // A text file passed as an image cannot be decoded, so it must not add a page.
        images.add(new Image(writeText(new File(picked.getParentFile(), "notes.txt"), "no image").getPath())); // skipped
        images.add(new Image(picked.getPath()));
        editor.onActivityResult(2000, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        idle();
        // Only the decodable picture became a page, so each folder goes from one file to two.
        for (String folder : FOLDERS) {
            assertEquals(folder, 2, pages(new File(doc, folder)).length);
        }
        Bitmap added = BitmapFactory.decodeFile(new File(doc, "Edited/" + pages(new File(doc, "Edited"))[1]).getPath());
        // The 300x500 picture is scaled so its shorter side is 1920, a factor of 6.4, which makes
        // it 3200 high.
        assertEquals(1920, added.getWidth());
        assertEquals(3200, added.getHeight());
        assertEquals(2, ((ListView) editor.getView().findViewById(R.id.page_list_edit)).getAdapter().getCount());
    }

    /** Document "Letter": one page (a white 400x580 sheet on a dark desk), opened from the list, its row tapped. */
    private void openLetter() throws Exception {
        // Switches on inline task running before the app starts, so the screens' background work
        // has run by the time the checks are made.
        runTasksInline();
        doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SmartScan/Letter");
        Bitmap desk = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desk);
        // The desk is grey 40. The 400x580 sheet drawn at (100, 120) covers x 100 to 500 and y 120
        // to 700, and the corner point (4, 4) stays desk.
        canvas.drawColor(Color.rgb(40, 40, 40));
        canvas.drawBitmap(TestPages.page(400, 580, "DEAR SIR"), 100, 120, null);
        // The same picture goes into every page folder, so Original, Edited and Thumbnail start
        // out identical.
        for (String folder : FOLDERS) {
            writeJpeg(desk, new File(doc, folder + "/Page_1000.jpg"));
        }
        main = start(null);
        editor = openDocument(main);
        ((ListView) editor.getView().findViewById(R.id.page_list_edit)).performItemClick(null, 0, 0);
        // Tapping row 0 starts ViewPagerActivity at position 0. Reading that intent here clears
        // it, so later next calls see only what the tests start.
        assertEquals(0, next(main, ViewPagerActivity.class).getIntExtra("position", -1));
    }

    /** PerspectiveCrop as started: edges detected after layout, "apply" warps the polygon; returns the crop. */
    private Bitmap crop() {
        PerspectiveCrop crop = Robolectric.buildActivity(PerspectiveCrop.class, next(main, PerspectiveCrop.class)).setup().get();
        idle();
        // Applying the crop warps the polygon found by edge detection. The idle call beforehand
        // lets that detection run after layout.
        crop.findViewById(R.id.apply_crop).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertSheet(ImageStore.instance.getBitmap());
        return ImageStore.instance.getBitmap();
    }

    /** The white 400x580 sheet, within the detection's few pixels. */
    private static void assertSheet(Bitmap b) {
        // A 24-pixel tolerance on each side for where the detected edges fall.
        assertEquals(400, b.getWidth(), 24);
        assertEquals(580, b.getHeight(), 24);
        assertTrue(grey(b, b.getWidth() / 20, b.getHeight() / 20) > 200);
    }

    private Bitmap page(String folder) {
        return BitmapFactory.decodeFile(new File(doc, folder + "/Page_1000.jpg").getPath());
    }

    /**
     * The green channel alone stands for brightness, since the desk and the sheet are neutral grey
     * and white.
     */
    private static int grey(Bitmap b, int x, int y) {
        return Color.green(b.getPixel(x, y));
    }
}
