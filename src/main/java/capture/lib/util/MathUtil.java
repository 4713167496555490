package capture.lib.util;

/**
 * Small numeric helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * When min is above max the result is min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Linear interpolation: ratio 0 gives from, 1 gives to.
     */
    public static float interpolate(float ratio, float from, float to) {
        // Ratios outside 0 to 1 extrapolate; nothing is clamped.
        return from + (to - from) * ratio;
    }

    public static int interpolate(float ratio, int from, int to) {
        // Rounds half up, e.g. ratio 0.5 from 0 to 3 gives 1.5 and so 2.
        return Math.round(from + (to - from) * ratio);
    }

    /**
     * Smooth step from 0 to 1 that starts and ends slowly (cosine ease).
     */
    public static float easeInOutInterpolate(float t) {
        // t of 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
        return (float) (0.5 - 0.5 * Math.cos(Math.PI * t));
    }

    /**
     * Evaluates at t one cubic Bézier curve per row of controlPoints (four values each), writing
     * the value of row i into out[i].
     */
    public static void cubicBezier(float[] out, float t, float[][] controlPoints) {
        // out needs at least as many entries as controlPoints has rows.
        float u = 1 - t;
        for (int i = 0; i < controlPoints.length; i++) {
            float[] p = controlPoints[i];
            out[i] = u * u * u * p[0] + 3 * u * u * t * p[1] + 3 * u * t * t * p[2] + t * t * t * p[3];
        }
    }

    /**
     * Distance between a and b when values modulo 'modulo' are taken as equal, e.g. times that
     * differ by whole time-zone quarters of an hour.
     */
    public static double moduloDist(double a, double b, int modulo) {
        // e.g. a 10, b 95, modulo 90: they are 85 apart, so the result is 5.
        double d = Math.abs(a - b) % modulo;
        return Math.min(d, modulo - d);
    }

    /**
     * True when a and b differ by at most tolerance.
     */
    public static boolean near(double a, double b, int tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * Exact equality that also takes NaN as equal to NaN, for equals methods.
     */
    public static boolean equals(double a, double b) {
        // 0.0 and -0.0 also count as equal, since == treats them so.
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    public static int toIntExact(long value) {
        return Math.toIntExact(value);
    }
}
