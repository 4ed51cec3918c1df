/*
 * Robolectric tests, run with native graphics, that drive the drawing and caption screens and then
 * read the pixels of the saved Edited page. Each test seeds page 1000 of the "Receipts" document
 * through the TestPages helpers. It then opens a screen, either through the app's page menu or
 * straight from an intent, and acts on it with clicks, injected touches and colour-picker taps. It
 * checks results on Page_1000.jpg with tolerant colour tests rather than exact values, because the
 * page is stored as a JPEG. The stroke and pickColour helpers carry the touch and picker steps
 * that the tests share.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mobeta.android.dslv.DragSortListView;
import com.prilaria.scanner.smsc.widgets.AddTextDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Drawing on a page (FingerPaint, DrawEditImg, the colour kept as "color_3") and captions (AddCaption). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawCaptionTest {
    /**
     * Opaque red in ARGB. pickColour finds the swatch by comparing its ColorDrawable colour with
     * this value exactly, so it must equal one of the picker's swatch colours.
     */
    private static final int RED = 0xffff0000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder of the "Receipts" document. The tests read its Original, Edited and Thumbnail
     * subfolders to see what a screen saved.
     */
    private final File doc = new File(context.getFilesDir(), "SmartScan/Receipts");

    @Test
    public void drawAndHighlightWithAPickedColourChangeTheEditedPageAndTheColourIsKept() throws Exception {
        addPage(context, "Receipts", 1000L, "PAGE 1");
        // Snapshots taken before any edit, so the test can later prove that the Original stays
        // byte-identical while the Thumbnail is rewritten.
        byte[] original = bytes("Original"), thumbnail = bytes("Thumbnail");
        MainActivity main = startApp();
        PageEditorFragment editor = openDocument(main);
        ((DragSortListView) editor.rootView.findViewById(R.id.page_list_edit)).performItemClick(null, 0, 0);
        next(main); // the page viewer; back from it, the page actions act on that page
        editor.onOptionsItemSelected(menuItem(main, "Draw"));
        // The Draw action starts FingerPaint for a result. This captured intent is used twice: to
        // build the screen and to hand its result back to main.
        IntentForResult draw = shadowOf(main).getNextStartedActivityForResult();

        // Building FingerPaint from the editor's own intent gives it the same extras, including
        // the "image-path" that the last step of this test replaces.
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, draw.intent).setup().get();
        View swatch = paint.findViewById(R.id.draw_color);
        // The swatch click opens the colour picker dialog, which pickColour then looks up by its
        // tag.
        swatch.performClick();
        pickColour(paint, RED);
        // The swatch background takes on the picked colour, so it shows the colour the stroke will
        // use.
        assertEquals(RED, ((ColorDrawable) swatch.getBackground()).getColor());
        // A horizontal stroke at half the shown height. Its middle lands at (300, 400) of the
        // 600-wide saved page, the point checked as solid red below.
        stroke(paint, 0.5f);
        paint.findViewById(R.id.apply).performClick();
        // The finishing check is given to settle as its condition, so the result code is read only
        // after apply has closed the screen.
        settle(paint::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        // Delivers FingerPaint's RESULT_OK to main as if the system had returned it, so the editor
        // handles the finished draw.
        shadowOf(main).receiveResult(draw.intent, Activity.RESULT_OK, null);

        Bitmap edited = BitmapFactory.decodeFile(new File(doc, "Edited/Page_1000.jpg").getPath());
        assertEquals(600, edited.getWidth());
        assertRed(edited.getPixel(300, 400), true); // the stroke across the middle of the page
        // A point a quarter of the page below the stroke that nothing drew on, so it must still be
        // white.
        assertWhite(edited.getPixel(300, 600));
        assertArrayEquals(original, bytes("Original"));
        assertFalse(Arrays.equals(thumbnail, bytes("Thumbnail")));

        // "Text Highlight": the kept colour, drawn translucent so the text beneath stays readable
        editor.onOptionsItemSelected(menuItem(main, "Text Highlight"));
        FingerPaint highlight = Robolectric.buildActivity(FingerPaint.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // No colour is picked this time. The red swatch shows that the colour chosen on the first
        // FingerPaint was kept.
        assertEquals(RED, ((ColorDrawable) highlight.findViewById(R.id.draw_color).getBackground()).getColor());
        // A stroke at 0.75 of the height lands on y 600, the point that was asserted white after
        // the first stroke.
        stroke(highlight, 0.75f);
        highlight.findViewById(R.id.apply).performClick();
        settle(highlight::isFinishing);
        // With solid set to false, assertRed wants green between 120 and 235: translucent red over
        // white comes out pink instead of pure red.
        assertRed(BitmapFactory.decodeFile(new File(doc, "Edited/Page_1000.jpg").getPath()).getPixel(300, 600), false);

        // A page that is gone: the screen closes instead of failing.
        Intent gone = new Intent(draw.intent).putExtra("image-path", new File(doc, "Edited/Page_9.jpg").getPath());
        // Page_9 has no file, so the screen finishes during setup instead of throwing.
        assertTrue(Robolectric.buildActivity(FingerPaint.class, gone).setup().get().isFinishing());
    }

    @Test
    public void drawEditImgShowsThePageOneToolAtATimeAndKeepsThePickedColour() throws Exception {
        File page = addPage(context, "Receipts", 1000L, "PAGE 1");
        DrawEditImg edit = Robolectric.buildActivity(DrawEditImg.class,
                new Intent(context, DrawEditImg.class).putExtra("image-path", page.getPath())).setup().get();
        // The editing screen shows the page at its full 600-pixel width.
        assertEquals(600, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.edit_img)).getDrawable()).getBitmap().getWidth());
        View draw = edit.findViewById(R.id.draw), highlight = edit.findViewById(R.id.highlight);
        // Draw is clicked and then highlight. The tags then show that only the tool clicked last
        // counts as selected.
        draw.performClick();
        highlight.performClick();
        assertEquals("clk", highlight.getTag());
        assertEquals("noclk", draw.getTag());

        edit.findViewById(R.id.color_pk).performClick();
        pickColour(edit, RED);
        // The picked colour is written to the default preferences under "color_3". The default of
        // 0 here would fail the check if nothing had been stored.
        assertEquals(RED, PreferenceManager.getDefaultSharedPreferences(context).getInt("color_3", 0));
        assertEquals(RED, ((ColorDrawable) edit.findViewById(R.id.draw_color).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi") // "Add Caption" is in the tablet's page menu
    public void captionTypedInAddTextDialogIsOnTheSavedPage() throws Exception {
        addPage(context, "Receipts", 1000L, "PAGE 1");
        MainActivity main = startApp();
        // Waits until the tablet layout has put a fragment into content_frame2, which is then used
        // as the PreviewFragment.
        settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame2) != null);
        PreviewFragment preview = (PreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        ((DragSortListView) preview.rootView.findViewById(R.id.page_list_edit)).performItemClick(null, 0, 0);
        preview.onOptionsItemSelected(menuItem(main, "Add Caption"));
        AddCaption caption = Robolectric.buildActivity(AddCaption.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Lets AddCaption show its AddTextDialog before the dialog is looked up by its TAG.
        settle();
        View dialog = ((AddTextDialog) caption.getSupportFragmentManager().findFragmentByTag(AddTextDialog.TAG)).getView();
        ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText("PAID");
        RecyclerView colours = dialog.findViewById(R.id.add_text_color_picker_recycler_view);
        // findViewHolderForAdapterPosition returns a holder only for rows already laid out, so the
        // dialog must be settled and on screen first.
        colours.findViewHolderForAdapterPosition(4).itemView.performClick(); // red
        // Done closes the text dialog, leaving the typed caption on the page that Apply then
        // saves.
        dialog.findViewById(R.id.add_text_done_tv).performClick();
        settle();
        caption.onOptionsItemSelected(menuItem(caption, "Apply"));
        settle(caption::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(caption).getResultCode());

        Bitmap saved = BitmapFactory.decodeFile(new File(doc, "Edited/Page_1000.jpg").getPath());
        assertTrue("still the portrait page, not the screen", saved.getHeight() > saved.getWidth());
        // Counts pixels that are clearly reddish: red above 180, green and blue below 150. More
        // than 30 such pixels means the red caption was drawn into the saved file.
        long red = Arrays.stream(pixels(saved)).filter(c -> Color.red(c) > 180 && Color.green(c) < 150 && Color.blue(c) < 150).count();
        assertTrue("caption pixels: " + red, red > 30);
    }

    /**
     * Reads the raw bytes of page 1000 from a page folder of the document, for the byte-for-byte
     * comparisons.
     */
    private byte[] bytes(String folder) throws Exception {
        return Files.readAllBytes(new File(doc, folder + "/Page_1000.jpg").toPath());
    }

    /**
     * Each channel above 230, so JPEG noise on a white area still passes. The failing colour is
     * shown in hex.
     */
    private static void assertWhite(int c) {
        assertTrue(Integer.toHexString(c), Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230);
    }

    /**
     * Red above 200 in both modes. Solid red needs green below 90, while the translucent mode
     * needs green between 120 and 235. For instance, a 50% red over white gives green about 128,
     * which is inside that band.
     */
    private static void assertRed(int c, boolean solid) {
        assertTrue(Integer.toHexString(c), Color.red(c) > 200);
        assertTrue(Integer.toHexString(c), solid ? Color.green(c) < 90 : Color.green(c) > 120 && Color.green(c) < 235);
    }

    /** A finger stroke across the shown page at that height. */
    private static void stroke(FingerPaint paint, float height) {
        settle();
        View image = paint.findViewById(R.id.drawimg);
        // This uptime is the down time shared by all five events, and each event's time adds i
        // times 10 ms to it.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {0.2f, 0.2f, 0.5f, 0.8f, 0.8f};
        for (int i = 0; i < actions.length; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], image.getWidth() * xs[i], image.getHeight() * height, 0));
        }
    }

    /** Taps the swatch of that colour in the colour picker the screen opened. */
    private static void pickColour(FragmentActivity activity, int colour) {
        settle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Select Color");
        // Searches the dialog's whole view tree for the view whose background is a ColorDrawable
        // of exactly that colour, and clicks it.
        findView(picker.getDialog().getWindow().getDecorView(), v -> v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == colour).performClick();
        settle();
    }
}

