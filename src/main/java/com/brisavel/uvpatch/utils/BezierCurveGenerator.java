/*
 * Joins the added points, in order, into one smooth path: the first point starts it and each later
 * point ends a cubic segment from the point before it. A segment's control points sit a sixth of
 * its neighbours' difference away from its ends; at either end of the list the missing neighbour
 * is the end point itself.
 */
package com.brisavel.uvpatch.utils;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooth curve path generator: cubic Bezier segments through the points, each point's tangent
 * taken from its neighbours (Catmull-Rom), so the curve passes through every point without
 * corners.
 */
public class BezierCurveGenerator implements CurveGenerator
{
    private List<PointF> points = new ArrayList<PointF>();

    @Override
    public void reset()
    {
        points.clear();
    }

    @Override
    public void addPoint(float x, float y)
    {
        points.add(new PointF(x, y));
    }

    @Override
    public Path constructPath()
    {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++)
        {
            PointF point = points.get(i);
            if (i == 0)
            {
                path.moveTo(point.x, point.y);
                continue;
            }
            PointF previous = points.get(i - 1);
            PointF beforePrevious = points.get(Math.max(i - 2, 0));
            PointF next = points.get(Math.min(i + 1, points.size() - 1));
            // With (0,0), (6,0), (12,6), the last segment gets controls (8,1) and (11,5).
            path.cubicTo(previous.x + (point.x - beforePrevious.x) / 6, previous.y + (point.y - beforePrevious.y) / 6,
                    point.x - (next.x - previous.x) / 6, point.y - (next.y - previous.y) / 6,
                    point.x, point.y);
        }
        return path;
    }

    @Override
    public PointF getPointAt(int position)
    {
        return points.get(position);
    }
}
