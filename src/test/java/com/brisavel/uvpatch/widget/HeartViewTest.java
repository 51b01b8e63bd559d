/*
 * Renders HeartView into a bitmap with Robolectric's native graphics so real pixels can be read.
 * It then checks the view's size and the colour at fixed points for a given fill percentage.
 */
package com.brisavel.uvpatch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class HeartViewTest {

    /**
     * Offers exactly 282 by 250 pixels, lays the view out at its measured size and draws it onto a
     * bitmap of that size.
     */
    private Bitmap draw(float percentage) {
        HeartView heart = new HeartView(RuntimeEnvironment.getApplication());
        heart.setPercentage(percentage);
        heart.measure(View.MeasureSpec.makeMeasureSpec(282, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        heart.layout(0, 0, heart.getMeasuredWidth(), heart.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(heart.getMeasuredWidth(), heart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        heart.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void keepsTheHeartRatioAndFillsTheLowerPartInBlue() {
        Bitmap bitmap = draw(30);
        assertEquals(282, bitmap.getWidth());
        // The height follows from the width: 282 / 1.128099 is about 249.98, cast to 249, one
        // pixel under the 250 offered.
        assertEquals((int) (282 / 1.128099f), bitmap.getHeight());
        int x = bitmap.getWidth() / 2;
        int blue = bitmap.getPixel(x, bitmap.getHeight() * 3 / 4);
        int grey = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
        // OR-ing in 0xFF000000 makes the alpha opaque, so only red, green and blue are compared.
        assertEquals(Color.rgb(0x29, 0x92, 0xDA), blue | 0xFF000000);
        assertEquals(Color.rgb(0xBD, 0xBD, 0xBD), grey | 0xFF000000);

        // a full heart draws no blue at all
        assertNotEquals(blue, draw(100).getPixel(x, bitmap.getHeight() * 3 / 4));
    }

    @Test
    public void aHeartAlmostFullDrawsWithoutBlue() {
        Bitmap bitmap = draw(99.9f);
        // Two pixels above the bottom edge, at the very lowest part of the heart, there is still
        // no blue at 99.9 percent.
        assertNotEquals(Color.rgb(0x29, 0x92, 0xDA), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 2) | 0xFF000000);
    }
}
