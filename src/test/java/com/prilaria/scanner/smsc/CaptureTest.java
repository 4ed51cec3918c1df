/*
 * Drives the two capture screens end to end under Robolectric with the TestPages helpers. The
 * camera's picture is read from the JPEG named by the cameraview.sensor system property, a 400x300
 * landscape page written by sensor(). SensorCamera and HostSurfaceView give AndroidCamera a
 * picture and a usable preview surface, while UnboundCamera makes binding the preview fail.
 * Results are checked as page files under SmartScan in the app's files directory, one per page in
 * each of FOLDERS, and through the screens' counters, dialogs and toasts.
 */
package com.prilaria.scanner.smsc;

import static com.prilaria.scanner.smsc.TestPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.view.*;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Capturing pages into a document: CameraNewLib (with its gallery button) and AndroidCamera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * The root under which each document folder is found as SmartScan/<name>.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @After
    public void clearSensor() {
        // Cleared after every test, so no test reads a picture file that another one left set.
        System.clearProperty("cameraview.sensor");
    }

    /** CameraNewLib and its gallery button: FAB -> capture, gallery -> effects queue (88) -> the document opens. */
    @Test
    public void scanNewDocument() throws Exception {
        runTasksInline();
        // Granted up front so CameraNewLib opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(null);
        Fragment inbox = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        inbox.getView().findViewById(R.id.fabBtn).performClick();
        // The CameraNewLib activity is built from the intent the main screen started.
        CameraNewLib cam = Robolectric.buildActivity(CameraNewLib.class, next(main, CameraNewLib.class)).setup().get();
        File doc = new File(files, "SmartScan/New Document 00");
        System.setProperty("cameraview.sensor", sensor());
        cam.findViewById(R.id.take_picture).performClick();
        idle();
        // The page number the store gave this capture names its file in every folder.
        long pageA = ImageStore.instance.pageNo;
        File editedA = new File(doc, "Edited/Page_" + pageA + ".jpg");
        // The 400x300 sensor picture must be saved taller than wide.
        await(() -> portrait(editedA)); // landscape pictures are turned upright
        // Today's quota used up: the shutter only shows the limit dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putInt("scancount", ImageStore.DAILY_SCAN_QUOTA).commit();
        cam.findViewById(R.id.take_picture).performClick();
        idle();
        assertEquals("Scan limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refused shutter added nothing: the counter still shows only the first page.
        assertEquals("1", count(cam));

        File picked = writeJpeg(page(300, 500, "PAGE C"), new File(files, "picked.jpg"));
        cam.findViewById(R.id.ic_galary).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, next(cam).getAction());
        // The gallery's answer is delivered by hand under request code 6, carrying the picked
        // file's Uri.
        cam.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // "dopersist": the list reopens the camera with "persist", which restores the queue.
        assertTrue(cam.isFinishing() && shadowOf(cam).getResultIntent().getBooleanExtra("dopersist", false));
        // The list screen receives the camera's result under request code 1; its "dopersist" flag
        // makes the list start the camera again with "persist".
        inbox.onActivityResult(1, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        Intent again = next(main, CameraNewLib.class);
        assertTrue(again.getBooleanExtra("persist", false));
        cam = Robolectric.buildActivity(CameraNewLib.class, again).setup().get();
        assertEquals("2", count(cam));

        cam.findViewById(R.id.cancel_camera).performClick();
        // Each queued page opens its own EffectOnImage, titled index/total. Applying black and
        // white and returning code 88 moves to the next page, and after the last one the camera
        // finishes.
        for (String title : new String[] {"1/2", "2/2"}) {
            EffectOnImage effect = Robolectric.buildActivity(EffectOnImage.class, next(cam, EffectOnImage.class)).setup().get();
            assertEquals(title, effect.getTitle().toString());
            effect.findViewById(R.id.effect_bw).performClick();
            effect.onOptionsItemSelected(menuItem(effect, "Apply"));
            idle();
            cam.onActivityResult(88, shadowOf(effect).getResultCode(), null);
        }
        assertTrue(cam.isFinishing());
        inbox.onActivityResult(1, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageEditorFragment);
        assertEquals("New Document 00", ImageStore.instance.docName);
        for (String folder : FOLDERS) {
            String[] names = pages(new File(doc, folder));
            assertEquals(folder, 2, names.length);
            // Both pages reach every folder, and the camera capture sorts ahead of the gallery
            // page.
            assertEquals("Page_" + pageA + ".jpg", names[0]);
        }
        int[] px = pixels(BitmapFactory.decodeFile(editedA.getPath()));
        // Pixels whose low byte lies strictly between 80 and 175 count as grey. A delta of
        // px.length/50 tolerates up to 2% of them, for example 2,000 in a 100,000-pixel page.
        assertEquals("black and white", 0, Arrays.stream(px).filter(p -> (p & 0xff) > 80 && (p & 0xff) < 175).count(), px.length / 50);
    }

    /** AndroidCamera on Robolectric's camera saves a page; ImagePreview deletes it. */
    @Test
    @Config(shadows = {SensorCamera.class, HostSurfaceView.class})
    public void androidCameraSavesPages() throws Exception {
        runTasksInline();
        // The document name is set on the store before AndroidCamera is built.
        ImageStore store = ImageStore.getInstance(RuntimeEnvironment.getApplication());
        store.docName = "Old Camera";
        System.setProperty("cameraview.sensor", sensor());
        AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) cam.findViewById(R.id.camerapreview)).getHolder();
        // The surface lifecycle is driven by hand: surfaceCreated is called on each registered
        // callback, then a 320x480 surfaceChanged is emitted.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 320, 480);
        // The shutter waits on autofocus; firing the camera's autofocus callback with success lets
        // SensorCamera's takePicture deliver the sensor JPEG.
        cam.findViewById(R.id.capture).performClick();
        ((ShadowCamera) Shadow.extract(cam.camera)).invokeAutoFocusCallback(true, cam.camera);
        idle();
        assertEquals("1", count(cam));
        File doc = new File(files, "SmartScan/Old Camera");
        for (String folder : FOLDERS) assertEquals(folder, 1, pages(new File(doc, folder)).length);
        Bitmap page = BitmapFactory.decodeFile(new File(doc, "Edited/Page_" + store.pageNo + ".jpg").getPath());
        // The 400x300 sensor picture is saved as a 1920x2560 portrait page.
        assertEquals(1920, page.getWidth());
        assertEquals(2560, page.getHeight());

        cam.findViewById(R.id.img_sh).performClick();
        ImagePreview view = Robolectric.buildActivity(ImagePreview.class, next(cam, ImagePreview.class)).setup().get();
        view.onOptionsItemSelected(menuItem(view, "delete"));
        // The preview's delete comes back under request code 8 and removes the page from the
        // counter and from every folder.
        cam.onActivityResult(8, shadowOf(view).getResultCode(), null);
        assertEquals("0", count(cam));
        for (String folder : FOLDERS) assertEquals(folder, 0, pages(new File(doc, folder)).length);
        cam.findViewById(R.id.cancel_camera).performClick();
        // Cancelling the camera answers RESULT_OK even though the document now holds no page.
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
    }

    /** AndroidCamera: a preview that cannot be bound lets the camera go; the screen stays up. */
    @Test
    @Config(shadows = {UnboundCamera.class, HostSurfaceView.class})
    public void androidCameraLetsTheCameraGoWhenThePreviewCannotBind() {
        ImageStore.getInstance(RuntimeEnvironment.getApplication()).docName = "Old Camera";
        AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) cam.findViewById(R.id.camerapreview)).getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 320, 480);
        // setPreviewDisplay threw, so the camera field is left null and the exception's message
        // becomes the toast.
        assertNull(cam.camera);
        assertEquals("surface gone", ShadowToast.getTextOfLatestToast());
        assertFalse(cam.isFinishing());
    }

    /** CameraNewLib: a denied camera is asked for once, not again at each resume. */
    @Test
    public void cameraNewLibAsksForADeniedCameraOnce() {
        ImageStore.getInstance(RuntimeEnvironment.getApplication()).docName = "Denied";
        denyThenResume(Robolectric.buildActivity(CameraNewLib.class).setup(), Manifest.permission.CAMERA);
    }

    /** A host camera whose preview surface cannot be bound. */
    @Implements(Camera.class)
    public static class UnboundCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // Fails every preview binding with the message the test expects to see as a toast.
            throw new IllegalStateException("surface gone");
        }
    }

    /** The host's camera: Robolectric's ShadowCamera whose picture is the sensor JPEG. */
    @Implements(Camera.class)
    public static class SensorCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // Ignores the shutter and raw callbacks and hands the JPEG callback the file's
                // bytes with a null camera.
                jpeg.onPictureTaken(Files.readAllBytes(new File(System.getProperty("cameraview.sensor")).toPath()), null);
            } catch (java.io.IOException e) {
                // An unreadable sensor file fails the test at once rather than leaving the capture
                // waiting.
                throw new AssertionError(e);
            }
        }
    }

    /** The host's preview: Robolectric's SurfaceView whose holder has a surface. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // Returns a fresh Surface over a SurfaceTexture on each call, giving the preview a
                // real surface object to bind.
                return new Surface(new SurfaceTexture(false));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The camera's picture: a landscape 400x300 page. */
    private String sensor() throws java.io.IOException {
        return writeJpeg(page(400, 300, "PAGE A"), new File(files, "sensor.jpg")).getPath();
    }

    private static String count(Activity cam) {
        return text(cam, R.id.count_of_images);
    }

    private static boolean portrait(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded: outWidth and outHeight are filled without allocating
        // pixels, so a 300x400 file answers true.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outHeight > o.outWidth;
    }
}
