/*
 * Stand-in for com.google.android.cameraview.CameraView (camera device; no camera here).
 * A plain view whose "sensor" is a JPEG file named by the system property
 * "cameraview.sensor" (e.g. -Dcameraview.sensor=/path/page.jpg or System.setProperty in a run):
 * takePicture() delivers that file's bytes to Callback.onPictureTaken on the main looper.
 * With the property unset (or the file unreadable) takePicture delivers nothing and logs it.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    /** The system property naming the JPEG file that stands for the sensor. */
    public static final String SENSOR_PROPERTY = "cameraview.sensor";

    private static final String TAG = "CameraView";

    private final List<Callback> callbacks = new ArrayList<>();
    private boolean opened = false;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        opened = true;
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        opened = false;
        for (Callback callback : callbacks) {
            callback.onCameraClosed(this);
        }
    }

    public void setFlash(int flash) {
    }

    public void takePicture() {
        if (!opened) {
            Log.w(TAG, "takePicture: camera is not started");
            return;
        }
        String sensor = System.getProperty(SENSOR_PROPERTY);
        if (sensor == null || sensor.isEmpty()) {
            Log.w(TAG, "takePicture: system property " + SENSOR_PROPERTY + " is not set, no picture");
            return;
        }
        final byte[] data;
        try {
            data = Files.readAllBytes(new File(sensor).toPath());
        } catch (IOException e) {
            Log.w(TAG, "takePicture: cannot read " + sensor, e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
