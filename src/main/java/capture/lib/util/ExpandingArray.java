package capture.lib.util;

import java.util.Arrays;

/**
 * Provides a growable long integer array, with a starting size of 16 elements.
 *
 */
public class ExpandingArray {
	private long[] internalArray = null;
	private int elementCount = 0;

	/**
	 * Returns the final array in the form java expects it, to the length of the populated element count.
	 * @return Returns a copy of the written elements.
	 */
	public long[] getArray() {
		// shrink the array to the length of its written elements
		if (internalArray == null) {
			// Nothing was ever added, so an empty array is returned without allocating the buffer.
			return new long[] {};
		}
		// A copy, so later additions do not change arrays already returned.
		return Arrays.copyOf(internalArray, elementCount);
	}

	/**
	 * Adds to the array, increasing the array size if needed.
	 * @param value The value to write to the array before incrementing the elements.
	 */
	public void addElement(long value) {
		// Growth happens before the write; the first add allocates 16, the 17th doubles to 32.
		maybeIncreaseLength(elementCount + 1);
		internalArray[elementCount++] = value;
	}

	// Increases our array size to the given length, doubling it as needed from a minimum length of 16.
	private void maybeIncreaseLength(int length) {
		// it can grow just that we don't shrink here
		if (internalArray == null) {
			// The default starting length when nothing is in the array yet.
			internalArray = new long[Math.max(length, 16)];
		}
		// Doubling keeps adds amortized constant time.
		while (internalArray.length < length) {
			// now we increase the length by doubling
			internalArray = Arrays.copyOf(internalArray, internalArray.length * 2);
		}
	}
}
