/*
 * Stand-in for OpenCV's Android part org.opencv.android.LoaderCallbackInterface (not in the served
 * org.openpnp:opencv jar): the callback that OpenCVLoader.initAsync reports to.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {

    int SUCCESS = 0;

    void onManagerConnected(int status);
}
