/*
 * Contract for collecting points, then building an Android Path through them.
 */
package com.brisavel.uvpatch.utils;

import android.graphics.Path;
import android.graphics.PointF;

public interface CurveGenerator
{
    void reset();
    void addPoint(float x, float y);
    Path constructPath();
    PointF getPointAt(int position);
}
