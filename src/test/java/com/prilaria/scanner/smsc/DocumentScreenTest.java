package com.prilaria.scanner.smsc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lowagie.text.pdf.PdfReader;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 7 and the page search of job 4: PageEditorFragment opened from the phone's document list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScreenTest {
    static final String AUTHORITY = "com.prilaria.scanner.smsc.fileprovider";
    private final Context context = RuntimeEnvironment.getApplication();
    private final File doc = new File(context.getFilesDir(), "SmartScan/Receipts");
    private MainActivity activity;
    private PageEditorFragment editor;
    private DragSortListView list;

    @Before
    public void openThreePages() throws Exception {
        for (int i = 1; i <= 3; i++) TestPages.addPage(context, "Receipts", i * 1000L, "PAGE " + i);
        activity = startApp();
        editor = openDocument(activity);
        list = editor.rootView.findViewById(R.id.page_list_edit);
    }

    @Test
    public void openShowsThumbnailsTapOpensViewerDragReordersRenameAndDelete() throws Exception {
        BooleanSupplier thumbnails = () -> list.getChildCount() == 3 && ((ImageView) list.getChildAt(2).findViewById(R.id.docimg)).getDrawable() != null;
        settle(thumbnails);
        assertTrue("thumbnails shown by the image loader", thumbnails.getAsBoolean());
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Receipts", title.getText().toString());

        list.performItemClick(null, 1, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, viewer.getIntExtra("position", -1));
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.page_pager)).getCurrentItem());
        assertEquals("2/3", pager.getTitle().toString());

        byte[] first = bytes("Edited", 1000), second = bytes("Edited", 2000), thumb = bytes("Thumbnail", 1000);
        list.moveItem(0, 2); // drag the first page to the end: every page folder follows
        idle();
        assertArrayEquals(second, bytes("Edited", 1000));
        assertArrayEquals(first, bytes("Edited", 3000));
        assertArrayEquals(thumb, bytes("Thumbnail", 3000));

        title.performClick();
        answer("  Taxes 2024 ");
        File renamed = new File(context.getFilesDir(), "SmartScan/Taxes 2024");
        assertTrue(new File(renamed, "Edited/Page_3000.jpg").exists());
        assertEquals("Taxes 2024", title.getText().toString());

        editor.onOptionsItemSelected(item("Delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DocInboxFragment);
    }

    @Test
    public void searchFindsPagesByOcrAndManualTextAndTapKeepsTheFullListPosition() throws Exception {
        new File(doc, "OCR").mkdirs();
        new File(doc, "MNLOCR").mkdirs();
        Files.write(new File(doc, "OCR/Page_2000.txt").toPath(), "Invoice total 12".getBytes());
        Files.write(new File(doc, "MNLOCR/Page_3000.txt").toPath(), "hotel INVOICE".getBytes());
        SearchView search = (SearchView) menu(activity).findItem(R.id.action_search_sub).getActionView();

        search.setQuery("invoice", true);
        settle(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));
        search.setQuery("nowhere", true);
        settle(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pdfHasOnePagePerImageAndOpensThroughTheFileProvider() throws Exception {
        editor.onOptionsItemSelected(item("Save as PDF"));
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        File pdf = new File(context.getFilesDir(), "SmartScan/Receipts.pdf");
        assertEquals("saved as " + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());

        editor.onOptionsItemSelected(item("Open PDF"));
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AUTHORITY, view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Receipts.pdf"));
    }

    @Test
    public void emailMyselfAsksOnceRefusesAnInvalidAddressAndJpgSendsThePages() throws Exception {
        share(0); // "Email myself" as PDF: no address kept yet
        answer("me@example");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(context.getSharedPreferences("Settings", 0).contains("shareemail"));
        share(0);
        answer("me@example.com");
        assertEquals("me@example.com", context.getSharedPreferences("Settings", 0).getString("shareemail", null));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(AUTHORITY, ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        share(-1);
        ((RadioButton) activity.findViewById(R.id.jpg_rbutton)).setChecked(true);
        clickShareRow(activity, 3); // "Share" as JPG
        Intent jpg = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> pages = jpg.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, pages.size());
        assertTrue(pages.get(2).getPath().endsWith("Receipts/Edited/Page_3000.jpg"));

        share(0); // back in PDF mode; the kept address is not asked again
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(((Uri) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Receipts.pdf"));
    }

    private void share(int row) {
        editor.onOptionsItemSelected(item("Share"));
        idle();
        if (row >= 0) clickShareRow(activity, row);
    }

    private MenuItem item(String title) {
        return find(menu(activity), title);
    }

    private byte[] bytes(String folder, long pageNo) throws Exception {
        return Files.readAllBytes(new File(doc, folder + "/Page_" + pageNo + ".jpg").toPath());
    }

    // --- shared with DrawCaptionTest and TabletPreviewTest ---

    /** Starts the app as its launcher does, with a clean ImageStore and the permissions granted. */
    static MainActivity startApp() throws Exception {
        ImageStore.instance = null;
        MainActivity.isSubscribed = false;
        TestPages.forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the first document of the phone list: PageEditorFragment opens. */
    static PageEditorFragment openDocument(MainActivity activity) {
        ListView docs = activity.findViewById(R.id.listView1);
        settle(() -> docs.getAdapter().getCount() > 0);
        docs.performItemClick(null, 0, 0);
        settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageEditorFragment);
        return (PageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Menu menu(MainActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (title.equals(String.valueOf(m.getTitle()))) return m;
            if (m.hasSubMenu() && find(m.getSubMenu(), title) != null) return find(m.getSubMenu(), title);
        }
        return null;
    }

    /** Taps a row of the share dialog (DialogPlus: a list with a header, in the activity's window). */
    static void clickShareRow(MainActivity activity, int row) {
        ListView rows = findList(activity.getWindow().getDecorView());
        rows.performItemClick(null, row + rows.getHeaderViewsCount(), 0);
        idle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView && ((ListView) v).getHeaderViewsCount() > 0) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Types into the latest input dialog and presses Ok. */
    static void answer(String text) {
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        idle();
    }

    static void idle() {
        settle(6, () -> false);
    }

    static void settle(BooleanSupplier done) {
        settle(100, done);
    }

    /** Runs the main looper while background work (AsyncTask, image loader) finishes, until done. */
    static void settle(int rounds, BooleanSupplier done) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50); // real time: the background threads run on their own
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
