/*
 * Exercises the open-document screen under Robolectric. Before each test, three pages numbered
 * 1000, 2000 and 3000 are written into the Receipts document, the app is started, the document is
 * opened and its page list is kept. The tests then check thumbnails, the page viewer, reordering,
 * renaming, deleting, searching OCR text, saving and opening the PDF, and sharing by mail or as
 * JPG files. Most checks go through files on disk, started intents and toasts.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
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

/** Opening a document, PDF, sharing and the page search: PageEditorFragment opened from the phone's document list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File doc = new File(context.getFilesDir(), "SmartScan/Receipts");
    private MainActivity activity;
    private PageEditorFragment editor;
    private DragSortListView list;

    @Before
    public void openThreePages() throws Exception {
        // i * 1000 gives Page_1000.jpg to Page_3000.jpg, each marked with its own text.
        for (int i = 1; i <= 3; i++) addPage(context, "Receipts", i * 1000L, "PAGE " + i);
        activity = startApp();
        editor = openDocument(activity);
        list = editor.rootView.findViewById(R.id.page_list_edit);
    }

    @Test
    public void openShowsThumbnailsTapOpensViewerDragReordersRenameAndDelete() throws Exception {
        // The list is ready once three rows exist and the third row's image view holds a drawable,
        // since thumbnails arrive later from the image loader.
        BooleanSupplier thumbnails = () -> list.getChildCount() == 3 && ((ImageView) list.getChildAt(2).findViewById(R.id.docimg)).getDrawable() != null;
        settle(thumbnails);
        assertTrue("thumbnails shown by the image loader", thumbnails.getAsBoolean());
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Receipts", title.getText().toString());

        list.performItemClick(null, 1, 0);
        Intent viewer = next(activity);
        // The tapped row's index, 1, is the position the viewer opens at, so its title reads 2/3.
        assertEquals(1, viewer.getIntExtra("position", -1));
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.page_pager)).getCurrentItem());
        assertEquals("2/3", pager.getTitle().toString());

        byte[] first = bytes("Edited", 1000), second = bytes("Edited", 2000), thumb = bytes("Thumbnail", 1000);
        // Moving row 0 to row 2 moves the files: the old 2000 content now sits at 1000, and the
        // old 1000 content, thumbnail included, sits at 3000.
        list.moveItem(0, 2); // drag the first page to the end: every page folder follows
        settle();
        assertArrayEquals(second, bytes("Edited", 1000));
        assertArrayEquals(first, bytes("Edited", 3000));
        assertArrayEquals(thumb, bytes("Thumbnail", 3000));

        addPage(context, "Taken", 5000L, "OTHER");
        title.performClick();
        // The target folder exists, so the rename is refused and the old name and its three pages
        // remain.
        answer("Taken"); // another document's name: the rename fails and this document stays open
        assertEquals("rename failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Receipts", ImageStore.instance.docName);
        assertEquals(3, pages(new File(doc, "Edited")).length);
        title.performClick();
        // The padded answer is trimmed before it names the folder and the toolbar.
        answer("  Taxes 2024 ");
        File renamed = new File(context.getFilesDir(), "SmartScan/Taxes 2024");
        assertTrue(new File(renamed, "Edited/Page_3000.jpg").exists());
        assertEquals("Taxes 2024", title.getText().toString());

        editor.onOptionsItemSelected(menuItem(activity, "Delete"));
        // Confirming deletion removes the whole renamed folder and brings back the document list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(renamed.exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DocInboxFragment);
    }

    @Test
    public void searchFindsPagesByOcrAndManualTextAndTapKeepsTheFullListPosition() throws Exception {
        // OCR and MNLOCR hold per-page text files named like the images, and the search checks
        // both.
        writeText(new File(doc, "OCR/Page_2000.txt"), "Invoice total 12");
        writeText(new File(doc, "MNLOCR/Page_3000.txt"), "hotel INVOICE");
        SearchView search = (SearchView) menu(activity).findItem(R.id.action_search_sub).getActionView();

        // Matching ignores case: the query finds page 2000 through Invoice and page 3000 through
        // INVOICE.
        search.setQuery("invoice", true);
        settle(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        // The second filtered row is page 3000, and the viewer gets 2, its index in the full list,
        // not 1.
        assertEquals(2, next(activity).getIntExtra("position", -1));
        search.setQuery("nowhere", true);
        settle(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pdfHasOnePagePerImageAndOpensThroughTheFileProvider() throws Exception {
        editor.onOptionsItemSelected(menuItem(activity, "Save as PDF"));
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        File pdf = new File(context.getFilesDir(), "SmartScan/Receipts.pdf");
        // The PDF is written beside the document folder, as Receipts.pdf under SmartScan, with one
        // page per image.
        assertEquals("saved as " + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
        // A page file holding text instead of an image makes the PDF fail: the toast reports it
        // and no viewer starts.
        writeText(new File(doc, "Edited/Page_2000.jpg"), "no image"); // a page the PDF cannot take
        editor.onOptionsItemSelected(menuItem(activity, "Open PDF"));
        settle(() -> "PDF not saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PDF not saved", ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
        // With a valid image back, Open PDF succeeds and sends ACTION_VIEW with a file-provider
        // Uri for Receipts.pdf.
        writeJpeg(page(600, 800, "PAGE 2"), new File(doc, "Edited/Page_2000.jpg"));

        editor.onOptionsItemSelected(menuItem(activity, "Open PDF"));
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AUTHORITY, view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Receipts.pdf"));
    }

    @Test
    public void emailMyselfAsksOnceRefusesAnInvalidAddressAndJpgSendsThePages() throws Exception {
        share(0); // "Email myself" as PDF: no address kept yet
        // An address that isValidEmail refuses is neither stored nor mailed to.
        answer("me@example");
        assertNull(next(activity));
        assertFalse(context.getSharedPreferences("Settings", 0).contains("shareemail"));
        share(0);
        // A valid answer is kept under shareemail and used at once as the mail's recipient.
        answer("me@example.com");
        assertEquals("me@example.com", context.getSharedPreferences("Settings", 0).getString("shareemail", null));
        Intent mail = next(activity);
        assertArrayEquals(new String[] {"me@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(AUTHORITY, ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        share(-1);
        ((RadioButton) activity.findViewById(R.id.jpg_rbutton)).setChecked(true);
        // With the JPG option checked, row 3 sends all three Edited pages, in page order, inside a
        // chooser intent.
        clickShareRow(activity, 3); // "Share" as JPG
        Intent jpg = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> pages = jpg.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, pages.size());
        assertTrue(pages.get(2).getPath().endsWith("Receipts/Edited/Page_3000.jpg"));

        share(0); // back in PDF mode; the kept address is not asked again
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The stream is now the PDF rather than the page images.
        assertTrue(((Uri) next(activity).getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Receipts.pdf"));
    }

    private void share(int row) {
        editor.onOptionsItemSelected(menuItem(activity, "Share"));
        settle();
        // A negative row leaves the share dialog open, so the caller can change its options first.
        if (row >= 0) clickShareRow(activity, row);
    }

    private byte[] bytes(String folder, long pageNo) throws Exception {
        return Files.readAllBytes(new File(doc, folder + "/Page_" + pageNo + ".jpg").toPath());
    }
}
