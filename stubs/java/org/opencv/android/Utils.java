package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android helpers (org.opencv.android.Utils), whose Android package works only on Android: copies the pixels of an
 * android Bitmap into a Mat and back, as the Android library does.
 */
public class Utils {

    /** Makes mat the bitmap's size, CV_8UC4, in RGBA order. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Takes an RGB (CV_8UC3) or RGBA (CV_8UC4) mat of the bitmap's size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), channels = mat.channels();
        byte[] bytes = new byte[w * h * channels];
        mat.get(0, 0, bytes);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int alpha = channels == 4 ? bytes[i * channels + 3] & 0xff : 0xff;
            argb[i] = alpha << 24 | (bytes[i * channels] & 0xff) << 16 | (bytes[i * channels + 1] & 0xff) << 8 | bytes[i * channels + 2] & 0xff;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
