package com.brisavel.uvpatch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;

import com.brisavel.uvpatch.utils.SplineGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SplineTest {

    /** The graph's risk values go up and down: the curve passes through each and never leaves the band between neighbours. */
    @Test
    public void followsValuesThatGoUpAndDownWithoutOvershoot() {
        float[] x = {-300, 140, 280, 420, 560};
        float[] y = {500, 500, 120, 480, 300};
        Spline spline = Spline.createMonotoneCubicSpline(x, y);
        for (int i = 0; i < x.length; i++)
            assertEquals(y[i], spline.interpolate(x[i]), 0.001f);
        for (int i = 0; i < x.length - 1; i++)
            for (float step = 0.1f; step < 1; step += 0.1f) {
                float value = spline.interpolate(x[i] + (x[i + 1] - x[i]) * step);
                assertTrue(value >= Math.min(y[i], y[i + 1]) - 0.001f && value <= Math.max(y[i], y[i + 1]) + 0.001f);
            }
    }

    /** The graph's path starts at its first point, wherever that is, and runs from there to the next. */
    @Test
    public void thePathOfPointsRightOfZeroStartsAtTheFirst() {
        SplineGenerator generator = new SplineGenerator();
        generator.addPoint(100, 500);
        generator.addPoint(200, 300);
        RectF bounds = new RectF();
        generator.constructPath().computeBounds(bounds, true);
        assertEquals(100, bounds.left, 0.001f);
    }
}
