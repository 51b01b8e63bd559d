package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), whose Android package works only on Android: loads the
 * native OpenCV library that openpnp's org.openpnp:opencv bundles for this machine (x86_64 or aarch64).
 */
public class OpenCVLoader {

    /** Loads the library once and says whether it loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
