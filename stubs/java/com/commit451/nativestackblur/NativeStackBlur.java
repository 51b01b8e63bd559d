package com.commit451.nativestackblur;

import android.graphics.Bitmap;

/**
 * Stand-in for NativeStackBlur (com.commit451:nativestackblur, a native library, not served): the
 * blur is computed in Java. Two box blurs in each direction, each half the radius wide, give the
 * triangular weights of a stack blur.
 */
public class NativeStackBlur {

    /** Returns a blurred copy of the bitmap; the bitmap itself is left as it is. */
    public static Bitmap process(Bitmap original, int radius) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        int boxRadius = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            blurRowsTransposed(pixels, transposed, width, height, boxRadius);
            blurRowsTransposed(transposed, pixels, height, width, boxRadius);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel of every row with its radius neighbours on each side (edges repeated) and
     * writes row y of in as column y of out, so a second call blurs the other direction.
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        int size = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | b / size;
                int added = in[row + Math.min(x + radius + 1, width - 1)];
                int removed = in[row + Math.max(x - radius, 0)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
