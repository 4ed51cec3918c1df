/*
 * Stand-in for OpenCV's Android part org.opencv.android.OpenCVLoader (not in the served
 * org.openpnp:opencv jar): loads the natives that jar serves (nu.pattern.OpenCV.loadLocally()).
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {

    private static boolean loaded = false;

    /** Loads the OpenCV natives; true when they are loaded. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "cannot load the OpenCV natives", e);
            }
        }
        return loaded;
    }

    /** No OpenCV Manager here: loads the natives and reports SUCCESS to the callback; false if they cannot be loaded. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        if (!initDebug()) {
            return false;
        }
        callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        return true;
    }
}
