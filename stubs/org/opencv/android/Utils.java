/*
 * Stand-in for OpenCV's Android part org.opencv.android.Utils (not in the served
 * org.openpnp:opencv jar): Bitmap <-> Mat pixel copies in Java. Like the real ones, bitmapToMat
 * gives an RGBA CV_8UC4 Mat; matToBitmap takes CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA)
 * into a mutable Bitmap of the same size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat must be CV_8UC1, CV_8UC3 or CV_8UC4, not " + CvType.typeToString(mat.type()));
        }
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " does not match Mat " + width + "x" + height);
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = data[o] & 0xff;
            int g = channels == 1 ? r : data[o + 1] & 0xff;
            int b = channels == 1 ? r : data[o + 2] & 0xff;
            int a = channels == 4 ? data[o + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
