/*
 * Small array helpers: growing an int array to a minimum length, finding the bucket a value falls
 * in, joining two object arrays, and null-or-empty checks for long arrays.
 */
package capture.lib.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public abstract class ArrayUtil {
	
	public static int[] ensureLength(int[] array, int minLength) {
		if (array == null) {
			// A null array starts with at least 16 slots, so small requests do not cause early
			// regrowth.
			return new int[Math.max(minLength, 16)];
		}
		
		while (array.length < minLength) {
			// Doubling grows a length-3 array to 6 for minLength 5; the max with 1 lets an empty
			// array grow (0, 1, 2, 4…).
			array = Arrays.copyOf(array, Math.max(array.length * 2, 1));
		}
		
		return array;
	}
	
	public static int findBucket(final int val, final int preferredIndex, int[] buckets) {
		// Find the index n for a value v such that: bucket[n] <= v < bucket[n + 1]
		// Size requirement: array must have at LEAST 1 element.
		if (buckets.length == 0) {
			throw new IllegalStateException("Cannot find index when there are no buckets!");
		}
		
		// Clamps the hint into range, then walks up or down from it. For buckets {0, 10, 20, 30},
		// value 25 from hint 0 returns 2; values below the first bucket return 0, and values at or
		// above the last return the last index.
		int i = Math.max(Math.min(preferredIndex, buckets.length - 1), 0);
		
		int value = buckets[i];
		if (value < val) {
			++i;
			return inc(val, i, buckets);
		}
		else if (value > val) {
			--i;
			return dec(val, i, buckets);
		}
		else
			return i;
	}
	
	private static int inc(final int val, int i, int[] buckets) {
		for (; i < buckets.length; ++i) {
			int next = buckets[i];
			if (next > val) return i - 1;
		}
		
		return buckets.length - 1;
	}
	
	private static int dec(final int val, int i, int[] buckets) {
		for (; i > 0; --i) {
			final int prev = buckets[i];
			if (prev <= val) return i;
		}
		
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T[] a, T[] b) {
		if (a == null && b == null) {
			throw new RuntimeException("both args are null");
		}
		else if (a == null) {
			return b;
		}
		else if (b == null) {
			return a;
		}
		else {
			int aLen = a.length;
			int bLen = b.length;
			// The result takes a's component type, so elements of b that do not fit it raise
			// ArrayStoreException; when one argument is null the other is returned itself, not
			// copied.
			T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
			System.arraycopy(a, 0, result, 0, aLen);
			System.arraycopy(b, 0, result, aLen, bLen);
			return result;
		}
	}
	
	public static boolean isNullOrEmpty(long[] array) {
		return array == null || array.length == 0;
	}
	
	public static Long firstOrNull(long[] array) {
		if (isNullOrEmpty(array)) {
			return null;
		}
		
		// We've just checked that it won't throw an exception.
		//noinspection ConstantConditions
		return array[0];
	}
}
