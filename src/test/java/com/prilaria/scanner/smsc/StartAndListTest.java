/*
 * Tests for the start screen and the document list in MainActivity. They cover the billing state
 * and the ad banner, the rate-us dialog on the sixth launch, import from the gallery and from
 * shared intents up to the daily scan limit, search by name and by page text, and moving old
 * external files under SmartScan once permissions are granted. Each test seeds files under the
 * app's files directory, starts the app through the TestPages helpers, and checks the folders
 * written on disk along with the list's visible names. The tasks rule wraps every test.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import gun0912.tedimagepicker.TedImagePickerActivity;
import vendor.billing.play.store.client.PurchaseManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start screen and the document list: import, search, rate us and the move of old files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndListTest {
    /**
     * The app's files directory, which holds the SmartScan documents and the seeded pictures.
     */
    final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Rule
    public final TestRule tasks = inlineTasksThenReset();

    /**
     * Sorted names of the visible documents, so the checks do not depend on list order.
     */
    static List<String> shown(DocInboxFragment f) {
        return f.adapter.visibleItems.stream().map(d -> d.name).sorted().collect(Collectors.toList());
    }

    /**
     * Writes a 600x800 page with the given text lines as a JPEG in the files directory and returns
     * its file Uri.
     */
    Uri picture(String name, String... lines) throws Exception {
        return Uri.fromFile(writeJpeg(page(600, 800, lines), new File(files, name)));
    }

    @Test
    public void startShowsEmptyListBillingUnpaidAndBanner() {
        MainActivity a = start(null);
        assertEquals("Documents", text(a, R.id.toolbarTitle));
        DocInboxFragment f = list(a);
        // With no documents, the empty view is shown and the list view is hidden.
        assertEquals(View.VISIBLE, f.rootView.findViewById(R.id.no_items).getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertFalse(MainActivity.isSubscribed);
        assertFalse(prefs.getBoolean("issubscriped", true));
        AdContainer ads = a.findViewById(R.id.adView);
        // An unpaid start puts exactly one visible child, the banner, into the ad container.
        assertEquals(1, ads.getChildCount());
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());

        // a cached "subscribed" lasts only until billing answers unpaid
        prefs.edit().putBoolean("issubscriped", true).commit();
        start(null);
        assertFalse(MainActivity.isSubscribed);
        assertFalse(prefs.getBoolean("issubscriped", true));

        // With a purchase of PRODUCT recorded, the next start turns the subscription on. The flag
        // and the preference become true, the ad container is empty and the upgrade menu item is
        // gone.
        PurchaseManager.recordPurchaseForTest(PRODUCT);
        a = start(null);
        assertTrue(MainActivity.isSubscribed);
        assertTrue(prefs.getBoolean("issubscriped", false));
        assertEquals(0, ((AdContainer) a.findViewById(R.id.adView)).getChildCount());
        assertNull(find(menu(a), "Upgrade to Premium"));
    }

    @Test
    public void rateDialogOnSixthLaunchOnlyAndRateUsOpenTheMarket() {
        for (int launch = 1; launch <= 7; launch++) {
            // Counts the shown dialogs before each start, so a launch that adds one can be told
            // apart. Only the sixth launch may do so.
            int before = ShadowDialog.getShownDialogs().size();
            MainActivity a = start(null);
            assertEquals("launch " + launch, launch == 6, ShadowDialog.getShownDialogs().size() > before);
            if (launch == 6) {
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertMarket(next(a));
            }
        }
        MainActivity a = start(null);
        list(a).onOptionsItemSelected(menuItem(a, "Rate us"));
        assertMarket(next(a));
    }

    /**
     * A VIEW intent with the app's market details Uri.
     */
    private static void assertMarket(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.prilaria.scanner.smsc", intent.getDataString());
    }

    @Test
    public void importFromGalleryWritesPagesAndTextUntilTheScanLimit() throws Exception {
        MainActivity a = start(null);
        ImageStore store = ImageStore.getInstance(a);
        // Quota minus one counted scans leave exactly one free scan for the import.
        for (int i = 1; i < ImageStore.DAILY_SCAN_QUOTA; i++) store.canScan(true); // one free scan left
        Uri words = picture("pick1.jpg", "INVOICE", "TOTAL 42");
        Uri other = picture("pick2.jpg", "SECOND");

        list(a).onOptionsItemSelected(menuItem(a, "Import from Gallery"));
        // The picker screen starts its own pick for a result. The test answers that pick with
        // ClipData holding both pictures.
        TedImagePickerActivity picker = Robolectric.buildActivity(TedImagePickerActivity.class, next(a)).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", words);
        clip.addItem(new ClipData.Item(other));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();

        File doc = new File(files, "SmartScan/New Document 00");
        String[] pages = new File(doc, "Original").list();
        assertEquals(1, pages.length); // the second picture met the limit
        // Edited and Thumbnail hold the same page file names as Original.
        assertArrayEquals(pages, new File(doc, "Edited").list());
        assertArrayEquals(pages, new File(doc, "Thumbnail").list());
        // Bounds-only decoding reads the size without loading the pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(doc, "Edited/" + pages[0]).getPath(), size);
        // The 600x800 picture is scaled so its shorter side is 1920, a factor of 3.2, which makes
        // it 2560 high.
        assertEquals(1920, size.outWidth); // shorter side scaled to 1920
        assertEquals(2560, size.outHeight);
        // Text recognition ran on the imported page and found the word drawn on the picture.
        String text = store.readFile(new File(doc, "OCR/" + pages[0].replace(".jpg", ".txt")));
        assertTrue(text, text.contains("INVOICE"));

        IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EffectOnImage.class.getName(), edit.intent.getComponent().getClassName());
        // After the import, EffectOnImage is started on the new Original page, titled as page 1 of
        // 1.
        assertEquals(new File(doc, "Original/" + pages[0]).getPath(), edit.intent.getStringExtra("image-path"));
        assertEquals("1/1", edit.intent.getStringExtra("pagetitle"));
        // The second picture hit the limit. The dialog's positive button leads to UpgradePage.
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(a, UpgradePage.class);
    }

    @Test
    public void sharedImagesGoIntoNewDocuments() throws Exception {
        Uri one = picture("s1.jpg", "ONE");
        Uri two = picture("s2.jpg", "TWO");
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two)));
        MainActivity a = start(multiple);
        // Moves the main looper two seconds ahead, so delayed work from the shared intent runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File doc = new File(files, "SmartScan/New Document 00");
        // Both shared pictures became pages in one new document, with a file in each of the four
        // folders.
        for (String folder : new String[] {"Original", "Edited", "Thumbnail", "OCR"}) assertEquals(2, new File(doc, folder).list().length);
        DocInboxFragment f = list(a);
        // Each page's EffectOnImage start is read in turn, titled 1/2 and then 2/2, and each is
        // answered on the list fragment with request 88 and RESULT_OK.
        for (String title : new String[] {"1/2", "2/2"}) {
            IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(EffectOnImage.class.getName(), edit.intent.getComponent().getClassName());
            assertEquals(title, edit.intent.getStringExtra("pagetitle"));
            f.onActivityResult(88, Activity.RESULT_OK, null);
        }
        assertEquals(Arrays.asList("New Document 00"), shown(f));

        // A single shared PNG makes a second document, "New Document 01", with one page, and
        // leaves the first document at two pages.
        a = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, one));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, new File(files, "SmartScan/New Document 01/Edited").list().length);
        assertEquals(2, new File(doc, "Edited").list().length);
    }

    @Test
    public void searchFindsDocumentsByNameAndPageText() throws Exception {
        // Each row is a document name, a text folder and page text. Beta gets both an OCR file and
        // an MNLOCR file for its page 1.
        for (String[] d : new String[][] {{"Alpha Notes", "OCR", "Invoice total 42"},
                {"Beta", "OCR", "other words"}, {"Beta", "MNLOCR", "Rent receipt"}, {"Gamma", "OCR", "nothing"}}) {
            addPage(RuntimeEnvironment.getApplication(), d[0], 1);
            writeText(new File(files, "SmartScan/" + d[0] + "/" + d[1] + "/Page_1.txt"), d[2]);
        }
        MainActivity a = start(null);
        DocInboxFragment f = list(a);
        // The search box is the action view of the list's search menu item.
        SearchView search = (SearchView) menu(a).findItem(R.id.action_search_sub).getActionView();
        assertEquals(Arrays.asList("Alpha Notes", "Beta", "Gamma"), shown(f));

        // A name match ignores case. The plus button is hidden while a query is shown.
        search.setQuery("ALPHA", false);
        assertEquals(Arrays.asList("Alpha Notes"), shown(f));
        assertEquals(View.GONE, f.rootView.findViewById(R.id.fabBtn).getVisibility());
        // The spaces are trimmed off, and the word is found in Alpha's page text instead of its
        // name.
        search.setQuery(" invoice ", false);
        assertEquals(Arrays.asList("Alpha Notes"), shown(f));
        search.setQuery("receipt", false); // MNLOCR, after OCR found nothing
        assertEquals(Arrays.asList("Beta"), shown(f));
        // A word found nowhere leaves the list empty.
        search.setQuery("zebra", false);
        assertEquals(Arrays.asList(), shown(f));
        search.setQuery("", false);
        // Clearing the query and closing the search view brings back every document and the plus
        // button.
        search.setIconified(true); // close
        assertEquals(Arrays.asList("Alpha Notes", "Beta", "Gamma"), shown(f));
        assertEquals(View.VISIBLE, f.rootView.findViewById(R.id.fabBtn).getVisibility());
    }

    @Test
    public void oldFilesMoveIntoSmartScanOnlyWithBothPermissionsAndADenialIsNotAskedAgain() throws Exception {
        // The old location under external storage, where a page of "Old Doc" is written before the
        // app starts.
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/com.prilaria.scanner.smsc/files");
        File oldPage = writeJpeg(page(300, 400, "OLD"), new File(old, "Old Doc/Edited/Page_5.jpg"));
        byte[] bytes = Files.readAllBytes(oldPage.toPath());

        // The first launch is started with write storage permission denied.
        denyThenResume(Robolectric.buildActivity(MainActivity.class).setup(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = start(null);
        // With only write storage granted, the app asks for the camera next and moves nothing: the
        // old page stays and no SmartScan copy appears.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(oldPage.exists());
        assertFalse(new File(files, "SmartScan/Old Doc").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a = start(null);
        // Once both permissions are granted, the page is moved byte-identical, the old folder is
        // removed and the document shows in the list.
        assertArrayEquals(bytes, Files.readAllBytes(new File(files, "SmartScan/Old Doc/Edited/Page_5.jpg").toPath()));
        assertFalse(old.exists());
        assertEquals(Arrays.asList("Old Doc"), shown(list(a)));
    }
}
