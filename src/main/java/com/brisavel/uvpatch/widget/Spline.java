package com.brisavel.uvpatch.widget;

/**
 * A monotone cubic spline (Fritsch-Carlson) through control points with increasing x. The curve
 * never overshoots its points: between two points it stays within their y values, so y values
 * that go up and down give flat turning points. Outside the x range it keeps the end y values.
 */
public class Spline {

	private final float[] x;
	private final float[] y;
	private final float[] tangents;

	private Spline(float[] x, float[] y, float[] tangents) {
		this.x = x;
		this.y = y;
		this.tangents = tangents;
	}

	public static Spline createMonotoneCubicSpline(float[] x, float[] y) {
		int n = x.length;
		float[] secants = new float[Math.max(n - 1, 0)];
		float[] tangents = new float[n];
		for (int i = 0; i < n - 1; i++)
			secants[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
		if (n > 1) {
			tangents[0] = secants[0];
			tangents[n - 1] = secants[n - 2];
		}
		for (int i = 1; i < n - 1; i++)
			// Where the curve turns (or is flat) the tangent is flat, or it would overshoot.
			tangents[i] = secants[i - 1] * secants[i] <= 0 ? 0 : (secants[i - 1] + secants[i]) / 2;
		for (int i = 0; i < n - 1; i++) {
			if (secants[i] == 0) {
				tangents[i] = 0;
				tangents[i + 1] = 0;
				continue;
			}
			float a = tangents[i] / secants[i];
			float b = tangents[i + 1] / secants[i];
			float h = a * a + b * b;
			if (h > 9) {
				float t = 3 / (float) Math.sqrt(h);
				tangents[i] = t * a * secants[i];
				tangents[i + 1] = t * b * secants[i];
			}
		}
		return new Spline(x, y, tangents);
	}

	public float interpolate(float value) {
		int n = x.length;
		if (value <= x[0])
			return y[0];
		if (value >= x[n - 1])
			return y[n - 1];
		int i = 0;
		while (value >= x[i + 1])
			i++;
		float h = x[i + 1] - x[i];
		float t = (value - x[i]) / h;
		// Cubic Hermite basis on the segment [x[i], x[i + 1]].
		return (y[i] * (1 + 2 * t) + h * tangents[i] * t) * (1 - t) * (1 - t)
				+ (y[i + 1] * (3 - 2 * t) + h * tangents[i + 1] * (t - 1)) * t * t;
	}
}
