/*
 * Tests that call the ImageStore singleton directly, as the screens do. They cover page files
 * saved under the Original, Edited and Thumbnail folders of ImageStore.rootDir, swapping two pages
 * by name, the daily scan counter and EXIF rotation. The tests change public fields and statics on
 * the shared instance, such as docName, keepPageNo and MainActivity.isSubscribed. The @After
 * method calls resetStatics so that none of these carry over into the next test.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.media.ExifInterface;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** ImageStore's rules as the screens call them: page numbering, reordering, the scan quota, EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance for the whole class, which is why every test ends by resetting statics.
     */
    private final ImageStore store = ImageStore.getInstance(context);

    @After
    public void reset() {
        resetStatics();
    }

    @Test
    public void pageNumbersAndReorder() throws Exception {
        store.docName = "Doc";
        // With keepPageNo false, each Original save takes a new page number. The Edited save then
        // reuses that number, so its path differs only in the folder.
        store.keepPageNo = false;
        store.setBitmap(TestPages.page(300, 400, "ONE"));
        String original = store.savePage("Original");
        long first = store.pageNo;
        assertEquals(original.replace("/Original/", "/Edited/"), store.savePage("Edited"));
        // A 300x400 page gives a thumbnail 360 high, a scale of 0.9.
        assertEquals(360, page("Thumbnail", first).getHeight());
        store.setBitmap(TestPages.page(500, 400, "TWO"));
        store.savePage("Original");
        long second = store.pageNo;
        assertTrue(second > first);
        store.savePage("Edited");
        // With keepPageNo true, saving the Original again keeps the second page's number instead
        // of picking a new one.
        store.keepPageNo = true;
        store.savePage("Original");
        assertEquals(second, store.pageNo);

        // Drag to reorder swaps two pages in every page folder; a text file goes with its page.
        File ocr = writeText(new File(ImageStore.rootDir, "Doc/OCR/Page_" + first + ".txt"), "one");
        // After the swap, the first number holds the 500-wide second page in every folder. That is
        // why its thumbnail is wider than it is tall.
        store.renameDocPages("Page_" + first + ".jpg", "Page_" + second + ".jpg");
        assertEquals(500, page("Edited", first).getWidth());
        assertEquals(300, page("Original", second).getWidth());
        assertTrue(page("Thumbnail", first).getWidth() > page("Thumbnail", first).getHeight());
        assertEquals("one", store.readFile(new File(ImageStore.rootDir, "Doc/OCR/Page_" + second + ".txt")));
        // The text file moved rather than being copied: it is readable under the second number and
        // gone from the first.
        assertFalse(ocr.exists());
    }

    @Test
    public void scanQuota() {
        // Each round asks canScan(false) and then canScan(true). All rounds pass for the full
        // quota, so only canScan(true) uses up a scan.
        for (int i = 0; i < ImageStore.DAILY_SCAN_QUOTA; i++) {
            assertTrue(store.canScan(false));
            assertTrue(store.canScan(true));
        }
        assertFalse(store.canScan(false));
        assertFalse(store.canScan(true));
        // A subscriber is let through even with the day's quota used up.
        MainActivity.isSubscribed = true;
        assertTrue(store.canScan(true));
        MainActivity.isSubscribed = false;
        // An earlier day stored under "scanday" counts as a new day, so the used-up count no
        // longer blocks scanning.
        context.getSharedPreferences("Settings", 0).edit().putString("scanday", "20000101").commit();
        assertTrue("a new day", store.canScan(false));
    }

    /** A picture stored sideways with EXIF "rotate 90" comes out upright: its top-left mark moves to the top right. */
    @Test
    public void exifOrientation() throws Exception {
        Bitmap sideways = TestPages.page(400, 300);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(sideways).drawRect(0, 0, 40, 40, red);
        File file = writeJpeg(sideways, new File(context.getCacheDir(), "exif.jpg"));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The static loader and the rotateBitmap plus getExifMatrix pair must give the same
        // upright result: a 400x300 picture becomes 300x400, with the 40-pixel red mark now at the
        // top right.
        for (Bitmap upright : new Bitmap[] {ImageStore.loadOrientedBitmap(file.getPath()),
                store.rotateBitmap(BitmapFactory.decodeFile(file.getPath()), store.getExifMatrix(file.getPath()))}) {
            assertEquals(300, upright.getWidth());
            assertEquals(400, upright.getHeight());
            assertTrue("red mark", Color.green(upright.getPixel(280, 20)) < 80);
            assertTrue("white", Color.green(upright.getPixel(20, 20)) > 200);
        }
    }

    /**
     * Decodes one page of the "Doc" document from a folder under rootDir.
     */
    private Bitmap page(String folder, long pageNo) {
        return BitmapFactory.decodeFile(ImageStore.rootDir + "/Doc/" + folder + "/Page_" + pageNo + ".jpg");
    }
}
