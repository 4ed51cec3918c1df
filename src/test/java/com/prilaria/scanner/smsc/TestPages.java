package com.prilaria.scanner.smsc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.*;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.billing.play.store.client.PurchaseManager;

/** Shared test helpers: drawn pages in the app's folder layout, starting the app, waiting, menus, dialogs. */
final class TestPages {
    static final String AUTHORITY = "com.prilaria.scanner.smsc.fileprovider";
    static final String PRODUCT = "com.prilaria.scanner.smsc.unlimited.scans.monthly";
    static final String[] FOLDERS = {"Original", "Edited", "Thumbnail"};

    private TestPages() {}

    /** A white page with black printed words (large enough for tesseract). */
    static Bitmap page(int width, int height, String... lines) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(48);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 40, 100 + i * 80, p);
        return b;
    }

    static File writeJpeg(Bitmap b, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    static File writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** FileProvider caches its roots statically, for the files dir of an earlier test: forget them. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Writes page pageNo of doc into Original, Edited and Thumbnail; returns the Edited file. */
    static File addPage(Context context, String doc, long pageNo, String... lines) throws IOException {
        File dir = new File(context.getFilesDir(), "SmartScan/" + doc);
        Bitmap b = page(600, 800, lines);
        for (String folder : new String[] {"Original", "Thumbnail"}) {
            writeJpeg(b, new File(dir, folder + "/Page_" + pageNo + ".jpg"));
        }
        return writeJpeg(b, new File(dir, "Edited/Page_" + pageNo + ".jpg"));
    }

    /** Sorted page files of a folder; empty ones left out (the host's decodeFile of a missing path creates one). */
    static String[] pages(File dir) {
        String[] names = dir.list((d, name) -> new File(d, name).length() > 0);
        Arrays.sort(names);
        return names;
    }

    static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    // --- the app's statics and start ---

    /** The statics the app and the tests set: unsubscribed, no ImageStore, no purchase. */
    static void resetStatics() {
        MainActivity.isSubscribed = false;
        MainActivity.refreshPending = false;
        ImageStore.instance = null;
        PurchaseManager.clearPurchasesForTest();
    }

    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** For a @Rule: AsyncTasks run inline during each test, the statics are reset after it. */
    static TestRule inlineTasksThenReset() {
        return new ExternalResource() {
            @Override
            protected void before() {
                runTasksInline();
            }

            @Override
            protected void after() {
                resetStatics();
            }
        };
    }

    /** Starts MainActivity with this intent (null: from the launcher). */
    static MainActivity start(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Starts the app as its launcher does, with clean statics and the permissions granted. */
    static MainActivity startApp() throws Exception {
        resetStatics();
        forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(null);
    }

    /** Denies the permission the activity asked for; the dialog closing (pause, resume) asks no more. */
    static void denyThenResume(ActivityController<? extends Activity> c, String permission) {
        PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        c.pause().resume();
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
    }

    /** The phone's document list. */
    static DocInboxFragment list(MainActivity a) {
        return (DocInboxFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the first document of the phone list: PageEditorFragment opens. */
    static PageEditorFragment openDocument(MainActivity activity) {
        ListView docs = activity.findViewById(R.id.listView1);
        settle(() -> docs.getAdapter().getCount() > 0);
        docs.performItemClick(null, 0, 0);
        settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageEditorFragment);
        return (PageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The next activity that this one started. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next started activity, checked to be of the expected class. */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = next(activity);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // --- waiting ---

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A few rounds of idling while background work runs. */
    static void settle() {
        settle(6, () -> false);
    }

    static void settle(BooleanSupplier done) {
        settle(100, done);
    }

    /** Runs the main looper while background work (AsyncTask, image loader, OCR) finishes, until done. */
    static void settle(int rounds, BooleanSupplier done) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50); // real time: the background threads run on their own
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** Settles until done (up to a minute) and fails if it is not. */
    static void await(BooleanSupplier done) {
        settle(1200, done);
        assertTrue("timed out", done.getAsBoolean());
    }

    // --- menus, views, dialogs ---

    /** The options menu the activity built on its toolbar or action bar. */
    static Menu menu(Activity activity) {
        idle();
        Toolbar bar = activity.findViewById(R.id.toolbar);
        if (bar == null) bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** The item with this title, sub-menus included; null if there is none. */
    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (title.equals(String.valueOf(m.getTitle()))) return m;
            MenuItem sub = m.hasSubMenu() ? find(m.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    /** The options menu item with this title, as the app built it. */
    static MenuItem menuItem(Activity activity, String title) {
        MenuItem item = find(menu(activity), title);
        assertNotNull(title, item);
        return item;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of the tree (depth first) that matches. */
    static View findView(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findView(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a row of the share dialog (DialogPlus: a list with a header, in the activity's window). */
    static void clickShareRow(Activity activity, int row) {
        ListView rows = (ListView) findView(activity.getWindow().getDecorView(),
                v -> v instanceof ListView && ((ListView) v).getHeaderViewsCount() > 0);
        rows.performItemClick(null, row + rows.getHeaderViewsCount(), 0);
        settle();
    }

    /** Types into the latest input dialog and presses Ok. */
    static void answer(String text) {
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        settle();
    }
}
