/*
 * Tests the tablet layout, where the document list and the preview share one screen. Before each
 * test, three pages of a "Receipts" document are drawn into the app's files and the app is started
 * in a wide landscape configuration. Setup then waits until the second content frame is filled and
 * keeps the activity, the preview fragment and the action bar's custom view in fields for the
 * tests. Each test either clicks views on that bar or hands menu items, found by title, straight
 * to preview.onOptionsItemSelected. It then checks the SmartScan folders, the list rows, toasts,
 * the web view's HTML or the next started activity. One test sets the cameraview.sensor system
 * property, and the @After method clears it after every test.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tablet screen, DocInboxFragment2 with PreviewFragment beside it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
public class TabletPreviewTest {
    /**
     * The application context whose files dir the test writes pages into and the app scans, so
     * both see the same SmartScan folder.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private PreviewFragment preview;
    private View bar;

    @Before
    public void start() throws Exception {
        // Pages are written before the app starts so its first listing already finds the document.
        // Their numbers 1000, 2000 and 3000 become Page_1000.jpg and so on, so list row 1 is
        // always Page_2000.
        for (int i = 1; i <= 3; i++) addPage(context, "Receipts", i * 1000L, "PAGE " + i);
        main = startApp();
        // The preview is attached to content_frame2 after setup returns, so this polls the looper
        // (up to 100 rounds of 50 ms) until the frame holds a fragment.
        settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame2) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame1) instanceof DocInboxFragment2);
        preview = (PreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        // A further settle lets the preview finish loading its pages before the bar is read.
        settle();
        bar = main.getSupportActionBar().getCustomView();
    }

    @Test
    public void previewShowsAllPagesAsHtmlAndTheBarTogglesBack() {
        // The bar title is the document name upper-cased, with one space on each side.
        assertEquals(" RECEIPTS ", ((TextView) bar.findViewById(R.id.title_str)).getText().toString());
        View toggle = bar.findViewById(R.id.show_option);
        // The first click switches to the web view showing every page, hiding the page list.
        toggle.performClick();
        MyWebView web = preview.rootView.findViewById(R.id.WebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, preview.rootView.findViewById(R.id.page_list_edit).getVisibility());
        // The HTML must name each Edited page in page order and hold exactly one img tag per page:
        // splitting on "<img" gives 4 pieces for 3 tags.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        int first = html.indexOf("Edited/Page_1000.jpg"), second = html.indexOf("Edited/Page_2000.jpg");
        assertTrue(html, first > 0 && second > first && html.indexOf("Edited/Page_3000.jpg") > second);
        assertEquals(3, html.split("<img").length - 1);

        // A second click switches back to the list, and the toggle's tag then reads "read".
        toggle.performClick();
        assertEquals("read", toggle.getTag());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, preview.rootView.findViewById(R.id.page_list_edit).getVisibility());
    }

    @Test
    public void pdfWithAnUnreadablePageIsReportedNotSaved() throws Exception {
        // Overwriting the middle Edited page with text makes it undecodable, so the export must
        // end in a failure toast.
        writeText(new File(context.getFilesDir(), "SmartScan/Receipts/Edited/Page_2000.jpg"), "no image");
        preview.onOptionsItemSelected(menuItem(main, "Save as PDF"));
        // The export finishes off the main thread, so the test waits for the toast to appear.
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameFromTheBarTitleRefusesAnEmptyName() {
        TextView title = bar.findViewById(R.id.title_str);
        // Clicking the title opens a name dialog, and answer types into it and presses Ok.
        title.performClick();
        // A name of only spaces is refused and the folder is not moved.
        answer("   ");
        assertEquals("empty string not allowed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(context.getFilesDir(), "SmartScan/Receipts").exists());

        title.performClick();
        // A valid rename moves the whole folder. Title, web view HTML (space encoded as %20),
        // list, upper-cased menu entry and OCR path must all follow the new name.
        answer("Bills 2024");
        assertEquals("Bills 2024", title.getText().toString());
        assertFalse(new File(context.getFilesDir(), "SmartScan/Receipts").exists());
        assertTrue(new File(context.getFilesDir(), "SmartScan/Bills 2024/Edited/Page_2000.jpg").exists());
        assertTrue(shadowOf((MyWebView) preview.rootView.findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().data
                .contains("Bills%202024/Edited/Page_1000.jpg"));
        assertEquals(Arrays.asList("Bills 2024"), listedNames());
        assertNotNull(find(menu(main), "BILLS 2024"));
        assertNull(find(menu(main), "RECEIPTS"));
        tapPage(1);
        preview.onOptionsItemSelected(menuItem(main, "OCR"));
        assertEquals(new File(context.getFilesDir(), "SmartScan/Bills 2024/Edited/Page_2000.jpg").getAbsolutePath(),
                next(main, ExtractResult.class).getStringExtra("image-path"));
    }

    @Test
    public void renameFromTheMenuThenReEditOpensTheRenamedPage() throws Exception {
        // A second document whose name the rename will collide with.
        File taken = new File(context.getFilesDir(), "SmartScan/Taken");
        addPage(context, "Taken", 5000L, "OTHER");
        preview.onOptionsItemSelected(menuItem(main, "Rename"));
        answer("Taken");
        // Renaming onto an existing folder fails, and ImageStore keeps the old docName.
        assertEquals("rename failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Receipts", ImageStore.instance.docName);
        // Once the other folder is gone, a rename to a fresh name succeeds and the list shows only
        // that document.
        main.deleteRecursively(taken);
        preview.onOptionsItemSelected(menuItem(main, "Rename"));
        answer("Cuisine");
        assertEquals(Arrays.asList("Cuisine"), listedNames());
        tapPage(1);
        // ReEdit loads the tapped page into ImageStore under its own page number, 2000.
        preview.onOptionsItemSelected(menuItem(main, "ReEdit"));
        assertNotNull(ImageStore.instance.getBitmap());
        assertEquals(2000, ImageStore.instance.pageNo);
    }

    private void tapPage(int row) {
        ((DragSortListView) preview.rootView.findViewById(R.id.page_list_edit)).performItemClick(null, row, 0);
        settle();
    }

    @Test
    public void submittedSearchShowsTheMatchingDocuments() throws Exception {
        // A second document whose name matches the query below.
        addPage(context, "Harbor Bakery", 1000L, "BREAD");
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search_sub).getActionView();
        // Passing true submits the query, so the list is filtered to the lower-case "harbor",
        // which matches "Harbor Bakery".
        search.setQuery("harbor", true);
        assertEquals(Arrays.asList("Harbor Bakery"), listedNames());
        // The open document is renamed to a name that also matches, so both documents show under
        // the active filter.
        preview.onOptionsItemSelected(menuItem(main, "Rename"));
        answer("Harbor Receipts");
        List<String> names = listedNames();
        // Sorting makes the check independent of row order.
        names.sort(null);
        assertEquals(Arrays.asList("Harbor Bakery", "Harbor Receipts"), names);
    }

    /** The document names that the tablet's list shows, top to bottom. */
    private List<String> listedNames() {
        // Only rows currently laid out are child views, so the list is settled first and rows
        // outside the visible area are not read.
        settle();
        ListView docs = main.findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < docs.getChildCount(); i++) names.add(((TextView) docs.getChildAt(i).findViewById(R.id.docname)).getText().toString());
        return names;
    }

    @Test
    public void saveAddsEveryPageToTheGalleryAndSharePageSendsThatPage() throws Exception {
        // Share opens a dialog in the activity's window; with JPG chosen, row 1 saves every page
        // to the media store.
        preview.onOptionsItemSelected(menuItem(main, "Share"));
        settle();
        ((RadioButton) main.findViewById(R.id.jpg_rbutton)).setChecked(true);
        clickShareRow(main, 1); // "Save"
        assertEquals("images saved in gallery", ShadowToast.getTextOfLatestToast());
        // Ordering by _ID makes the last row the newest insert. The test expects it to hold the
        // same bytes as Receipts_3.png, which the save left in the SmartScan folder.
        try (Cursor gallery = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID)) {
            assertEquals(3, gallery.getCount());
            gallery.moveToLast();
            Uri third = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getLong(0));
            try (InputStream in = context.getContentResolver().openInputStream(third)) {
                assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), "SmartScan/Receipts_3.png").toPath()), in.readAllBytes());
            }
        }

        // page mode: tap the second page, then share just that page
        tapPage(1);
        // Tapping a page switches to page mode: the details layout shows and the pager sits on the
        // tapped row.
        assertEquals(View.VISIBLE, preview.rootView.findViewById(R.id.details_layout).getVisibility());
        assertEquals(1, ((ViewPager) preview.rootView.findViewById(R.id.pager)).getCurrentItem());
        preview.onOptionsItemSelected(menuItem(main, "SharePage"));
        // SharePage starts a chooser whose EXTRA_INTENT carries the stream. It must be a URI from
        // the app's FileProvider pointing at the tapped page's Edited file.
        Intent share = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri page = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, page.getAuthority());
        assertTrue(page.getPath(), page.getPath().endsWith("Receipts/Edited/Page_2000.jpg"));
    }

    /**
     * Clearing the property keeps the camera test's sensor file from reaching later tests in the
     * same JVM.
     */
    @After
    public void clearSensor() {
        System.clearProperty("cameraview.sensor");
    }

    /** The tapped page (2 of 3): OCR opens its text, ReEdit re-saves it, Replace recaptures it under its own number, DeletePage removes it. */
    @Test
    public void pageMenuReEditReplaceAndDeletePage() throws Exception {
        // AsyncTasks run on the calling thread, so the effect save completes before the checks
        // that follow it.
        runTasksInline();
        File doc = new File(context.getFilesDir(), "SmartScan/Receipts"), edited = new File(doc, "Edited/Page_2000.jpg");
        // The page's bytes are kept to prove the grey effect rewrote the file in place.
        byte[] before = Files.readAllBytes(edited.toPath());
        tapPage(1);
        preview.onOptionsItemSelected(menuItem(main, "OCR"));
        assertEquals(edited.getAbsolutePath(), next(main, ExtractResult.class).getStringExtra("image-path"));
        preview.onOptionsItemSelected(menuItem(main, "ReEdit"));
        // EffectOnImage is built from the intent the preview started. ImageStore must hold page
        // 2000 with keepPageNo set, so the save overwrites that page rather than adding one.
        EffectOnImage effects = Robolectric.buildActivity(EffectOnImage.class, next(main, EffectOnImage.class)).setup().get();
        assertTrue(ImageStore.instance.pageNo == 2000 && ImageStore.instance.keepPageNo);
        effects.findViewById(R.id.effect_grey).performClick();
        effects.onOptionsItemSelected(menuItem(effects, "Apply"));
        idle();
        // The effect screen's result is handed back to the preview with request code 6, as a real
        // return would deliver it.
        preview.onActivityResult(6, shadowOf(effects).getResultCode(), null);
        assertFalse("Edited rewritten", Arrays.equals(before, Files.readAllBytes(edited.toPath())));
        // Each of Original, Edited and Thumbnail still holds three pages after the rewrite.
        for (String folder : FOLDERS) assertEquals(folder, 3, pages(new File(doc, folder)).length);

        // A 400x300 capture is written and its path is set in cameraview.sensor. The await below
        // then looks for an Edited page 300 wide, a width none of the drawn 600x800 pages has.
        System.setProperty("cameraview.sensor", writeJpeg(page(400, 300, "NEW"), new File(context.getCacheDir(), "sensor.jpg")).getPath());
        preview.onOptionsItemSelected(menuItem(main, "Replace"));
        CameraNewLib cam = Robolectric.buildActivity(CameraNewLib.class, next(main, CameraNewLib.class)).setup().get();
        cam.findViewById(R.id.take_picture).performClick();
        await(() -> { Bitmap b = BitmapFactory.decodeFile(edited.getPath()); return b != null && b.getWidth() == 300; });
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the camera hands the page to the effects
        // The effects screen is opened on the Original file of the same number, so Replace keeps
        // page 2000.
        assertEquals(new File(doc, "Original/Page_2000.jpg").getPath(), next(cam, EffectOnImage.class).getStringExtra("image-path"));
        for (String folder : FOLDERS) assertEquals(folder, 3, pages(new File(doc, folder)).length);

        // DeletePage removes Page_2000 from all three folders; the list drops to two rows and the
        // pager returns to item 0.
        preview.onOptionsItemSelected(menuItem(main, "DeletePage"));
        for (String folder : FOLDERS) assertArrayEquals(folder, new String[] {"Page_1000.jpg", "Page_3000.jpg"}, pages(new File(doc, folder)));
        assertEquals(2, ((DragSortListView) preview.rootView.findViewById(R.id.page_list_edit)).getAdapter().getCount());
        assertEquals(0, ((ViewPager) preview.rootView.findViewById(R.id.pager)).getCurrentItem());
    }
}
