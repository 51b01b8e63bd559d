/*
 * Collects x,y points and turns them into a smooth Path by fitting a monotone cubic spline through
 * them and drawing short straight segments between interpolated samples. Points are added one at a
 * time with addPoint after reset and before constructPath. The two coordinate lists stay
 * index-aligned, so the nth x always pairs with the nth y.
 */
package com.brisavel.uvpatch.utils;

import android.graphics.Path;
import android.graphics.PointF;

import com.brisavel.uvpatch.widget.Spline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Spline path generator
 *
 */
public class SplineGenerator implements CurveGenerator
{
    /**
     * Each gap between consecutive points is split into this many equal steps: j runs 1 to 9, so
     * nine interpolated points plus the real end point give ten segments per gap.
     */
    private static final float INTERMEDIARY_POINTS = 10;

    private HashMap<Float, Float> usedYValues = new HashMap<Float, Float>();

    private List<Float> xP = new ArrayList<Float>();
    private List<Float> yP = new ArrayList<Float>();

    @Override
    public void reset()
    {
        xP.clear();
        yP.clear();

        usedYValues.clear();
    }

    @Override
    public void addPoint(float x, float y)
    {
        xP.add(x);
        yP.add(y);
    }

    @Override
    public Path constructPath()
    {
        // These local arrays shadow the list fields; the spline is fitted and walked on these
        // copies.
        float xP [] = getFloatArrayFromList(this.xP);
        float yP [] = getFloatArrayFromList(this.yP);

        Spline spline = Spline.createMonotoneCubicSpline(xP, yP);

        Path path = new Path();
        float xInc;
        float previousX = 0;

        for (int i = 0; i < xP.length; i++)
        {
            float x = xP[i];
            float y = yP [i];

            if (i == 0)
                path.moveTo(x, y);
            else
            {
                // Example: previousX 0 and x 20 give xInc 2, so samples are taken at 2, 4, … 18,
                // then a line is drawn to the real point at 20.
                xInc = (x - previousX) / INTERMEDIARY_POINTS;
                for (float j = 1; j < INTERMEDIARY_POINTS; j++)
                {
                    float intermediaryX = previousX + xInc * j;
                    float intermediaryY = spline.interpolate(intermediaryX);
                    path.lineTo(intermediaryX, intermediaryY);
                }
                path.lineTo(x, y);
            }
            previousX = xP[i];
        }

        return path;
    }

    private float[] getFloatArrayFromList(List<Float> floats)
    {
        float [] returnFloats = new float[floats.size()];
        for (int i = 0; i < floats.size(); i++)
            returnFloats[i] = floats.get(i);
        return returnFloats;
    }

    @Override
    public PointF getPointAt(int i)
    {
        // Indices are offset by one, so position 0 returns the second point added.
        return new PointF(xP.get(i + 1), yP.get(i + 1));
    }
}
