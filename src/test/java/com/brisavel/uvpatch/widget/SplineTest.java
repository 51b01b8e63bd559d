package com.brisavel.uvpatch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
