/*
 * Stand-in for OpenCV's Android part org.opencv.android.BaseLoaderCallback (not in the served
 * org.openpnp:opencv jar). There is no OpenCV Manager here: the default onManagerConnected only
 * logs the status.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV initialisation failed, status " + status);
        }
    }
}
