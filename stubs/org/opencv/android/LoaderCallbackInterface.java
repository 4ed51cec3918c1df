/*
 * Stand-in for OpenCV's Android part org.opencv.android.LoaderCallbackInterface (not in the served
 * org.openpnp:opencv jar): the callback that OpenCVLoader.initAsync reports to.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {

    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
