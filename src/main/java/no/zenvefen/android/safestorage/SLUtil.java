package no.zenvefen.android.safestorage;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.comoyo.capture.R;

import java.text.DecimalFormat;

/**
 * Static helpers shared by the list and adapter code; all methods are stateless apart from the
 * shared byte formatter.
 */
public class SLUtil {

    /**
     * Compare two objects for equality.
     * @return True if a==b or both not null and a.equals(b).
     */
    public static boolean equals(final Object a, final Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Returns true when o equals any of the given values; a null o or a null array never matches,
     * and null entries in values never match.
     */
    public static boolean anyOf(Object o, Object ... values) {
        if (o == null || values == null)    // A null value never matches
            return false;
        for (Object value : values) {
            if (o.equals(value))
                return true;
        }
        return false;

    }

    public static int hashCode(final Object o) {
        return o == null ? 0 : o.hashCode(); // For a null reference value, we return 0
    }

    public static boolean isEmpty(String mayBeNull) {
        // Whitespace-only strings count as empty, as does null.
        return (mayBeNull == null) || mayBeNull.trim().isEmpty();
    }
    
    /** If x is within the range from low to high, return x. Otherwise return the appropriate edge,
     * pushed outwards by a smoothly limited amount that never exceeds the leeway.
     * @param x Value to clamp.
     * @param low Lowest allowed value.
     * @param high Highest allowed value.
     * @param leeway The distance allowed above high, and below low.
     * @return x, or the edge adjusted by the smoothly limited overshoot.
     */
    public static float clampWithLeeway(float x, float low, float high, float leeway) {
        // Only values outside [low, high] are changed; the overshoot is squeezed so the result
        // stays within leeway of the edge. Example: low 0, leeway 10, x -10 gives 0 - 5 = -5.
        if (x < low) {
            x = low - smoothLimit(low - x, leeway);
        }
        else if (x > high) {
            x = high + smoothLimit(x - high, leeway);
        }
        return x;
    }

    /**
     * Returns y such that it follows the line y=u near zero and bends into a hyperbola
     * that approaches leeway as u grows. For u <= 0, u is returned unchanged.
     * The function g(u)=-leeway^2/(u+leeway) starts at -leeway with slope 1;
     * adding leeway gives a curve through zero that never reaches leeway.
     *
     * @param u Value to limit.
     * @param leeway The limit approached by the result.
     * @return u limited using the hyperbola.
     */
    public static float smoothLimit(float u, float leeway) {

        // A negative leeway would flip the curve, so it is rejected; a leeway of zero always
        // yields 0 for positive u.
        if (leeway < 0)
            throw new IllegalArgumentException("Negative leeway");

        // Example: leeway 10, u 10 gives 10 - 100/20 = 5; u 90 gives 10 - 100/100 = 9.
        return (u<=0) ? u : leeway - (leeway*leeway)/(u+leeway);
    }

    /**
     * Shared formatter with at most one decimal; DecimalFormat is not thread safe, so this is
     * meant for use from one thread.
     */
    private static final DecimalFormat sByteFormat = new DecimalFormat("0.#");
    
    public static String readableByteSize(long byteSize) {
        // Zero and negative sizes both print as "0", which also keeps log10 away from non-positive
        // input.
        if (byteSize <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // Number of whole 1024 steps in the size. Example: 1536 gives 1, so 1536/1024 prints as
        // "1.5 kB". Sizes of 1024^5 or more would index past the units array.
        int digitGroups = (int) (Math.log10(byteSize) / Math.log10(1024));
        return sByteFormat.format(byteSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void setActionBarHomeAsUpIndicator(Activity activity, ActionBar actionBar) {
        // From API 18 the action bar has a direct setter; before that the home icon is reached
        // through the view hierarchy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        } else {
            // Relies on the home view's parent having the icon ImageView as its first child.
            ViewGroup actionBarView = (ViewGroup) activity.findViewById(android.R.id.home).getParent();
            ImageView actionBarHomeImage = (ImageView) actionBarView.getChildAt(0);
            actionBarHomeImage.setImageResource(R.drawable.ic_navigation_drawer);
        }
    }
}
