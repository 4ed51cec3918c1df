/*
 * Tests for the upgrade screen when billing fails, the scan limit on the plus button, the mail
 * address in settings, and backup and restore. Backup and restore go through system document
 * intents, whose results are injected as file Uris. The tasks rule, built by inlineTasksThenReset,
 * wraps every test. Failures are checked through the latest toast and through whether the screen
 * stays open.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowToast;

/** Backup and restore, settings, and premium with the scan limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumSettingsBackupTest {
    /**
     * The application context, whose files and cache directories hold the seeded pages and the
     * backup zip.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule tasks = inlineTasksThenReset();

    @Test
    public void upgradeStaysUnpaidAndThePlusButtonMeetsTheLimit() {
        MainActivity a = start(null);
        list(a).onOptionsItemSelected(menuItem(a, "Upgrade to Premium"));
        UpgradePage upgrade = Robolectric.buildActivity(UpgradePage.class, next(a)).setup().get();
        // Subscribing while billing is unavailable must leave the static flag, the stored
        // preference and the shown status all unpaid.
        upgrade.findViewById(R.id.upgrade_subscribe).performClick();
        assertFalse(MainActivity.isSubscribed);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("issubscriped", false));
        assertEquals("Purchase not completed: billing is unavailable (error 3).", text(upgrade, R.id.upgrade_status));

        ImageStore store = ImageStore.getInstance(app);
        // canScan(true) called once per quota slot uses up every scan for the day.
        for (int i = 0; i < ImageStore.DAILY_SCAN_QUOTA; i++) store.canScan(true);
        // Clears earlier starts, so the following next(a) sees only what the plus button starts.
        shadowOf(a).clearNextStartedActivities();
        list(a).rootView.findViewById(R.id.fabBtn).performClick();
        // Nothing is started. The limit alert shows in place of the camera.
        assertNull(next(a)); // not the camera
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsKeepOnlyAValidMailIdAndLeadToBackup() {
        MainActivity a = start(null);
        list(a).onOptionsItemSelected(menuItem(a, "Settings"));
        Intent toSettings = next(a);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        EditText email = s.findViewById(R.id.settings_email);
        SharedPreferences prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        email.setText("me@example");
        // This value is refused, so nothing is written under "shareemail".
        s.findViewById(R.id.settings_email_save).performClick();
        assertFalse(prefs.contains("shareemail"));
        email.setText(" me@example.com ");
        s.findViewById(R.id.settings_email_save).performClick();
        // Saved without its surrounding spaces.
        assertEquals("me@example.com", prefs.getString("shareemail", null));

        // A fresh SettingsActivity built from the same intent reads the stored address back into
        // the field.
        s = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        assertEquals("me@example.com", ((EditText) s.findViewById(R.id.settings_email)).getText().toString());
        s.findViewById(R.id.settings_backup).performClick();
        next(s, BackupActivity.class);
    }

    @Test
    public void backupThenRestoreBringsADocumentBackAndFailuresAreToldAsFailures() throws Exception {
        File page = addPage(app, "Receipts", 7, "PAID");
        File text = writeText(new File(app.getFilesDir(), "SmartScan/Receipts/OCR/Page_7.txt"), "PAID");
        byte[] pixels = Files.readAllBytes(page.toPath());
        // The backup target, a zip in the cache directory that the later restore reads from.
        Uri zip = Uri.fromFile(new File(app.getCacheDir(), "SmartScan_BackUp.zip"));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.settings_backup).performClick();
        BackupActivity b = Robolectric.buildActivity(BackupActivity.class, next(s)).setup().get();
        b.findViewById(R.id.backupButton).performClick();
        IntentForResult unwritable = shadowOf(b).getNextStartedActivityForResult();
        // A Uri inside a folder that does not exist, so writing the zip fails and a "Backup
        // failed" toast is shown.
        shadowOf(b).receiveResult(unwritable.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone/x.zip"))));
        idle();
        assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
        b.findViewById(R.id.backupButton).performClick();
        IntentForResult create = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        shadowOf(b).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(zip));
        idle();
        // The second attempt, given a writable Uri, leaves a non-empty zip.
        assertTrue(new File(zip.getPath()).length() > 0);

        // Deletes the Edited page, its OCR text and the Original, so only a restore can bring them
        // back.
        for (File f : new File[] {page, text, new File(page.getParentFile().getParentFile(), "Original/Page_7.jpg")}) {
            assertTrue(f.delete());
        }
        b.findViewById(R.id.restoreButton).performClick();
        IntentForResult notZip = shadowOf(b).getNextStartedActivityForResult();
        // A plain text file is not a zip. Restore reports the failure and the screen stays open
        // for another try.
        shadowOf(b).receiveResult(notZip.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeText(new File(app.getCacheDir(), "notes.txt"), "no zip"))));
        idle();
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        b.findViewById(R.id.restoreButton).performClick();
        IntentForResult open = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, open.intent.getAction());
        shadowOf(b).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(zip));
        idle();
        // The restored page is byte-identical to the backed-up one, and a successful restore
        // closes the screen with RESULT_OK.
        assertArrayEquals(pixels, Files.readAllBytes(page.toPath()));
        assertEquals("PAID", read(text));
        assertTrue(new File(app.getFilesDir(), "SmartScan/Receipts/Original/Page_7.jpg").exists());
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }
}
