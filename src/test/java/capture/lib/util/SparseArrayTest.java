/*
 * Checks SparseArray: entries kept in ascending key order with replace-on-put and null for missing
 * keys, freezing that makes an array refuse changes while copies stay changeable, and a builder
 * whose results are frozen.
 */
package capture.lib.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class SparseArrayTest {

    @Test
    public void keepsKeysSortedAndFreezes() {
        SparseArray<String> array = new SparseArray<>();
        array.put(30, "c");
        array.put(10, "a");
        array.put(20, "b");
        // Putting key 10 again replaces a with A instead of adding a second entry.
        array.put(10, "A");
        assertEquals("b", array.remove(20));
        // Removing an absent key returns null.
        assertNull(array.remove(99));

        // Keys come back sorted even though 30 was put first.
        assertArrayEquals(new long[]{10, 30}, array.longKeys());
        assertEquals(Arrays.asList("A", "c"), array.values());
        assertEquals("x", array.get(20, "x"));

        // A copy of the frozen array can be changed on its own: adding 40 to the copy leaves the
        // original without it.
        SparseArray<String> copy = new SparseArray<>(array.freeze());
        copy.put(40, "d");
        assertFalse(array.containsKey(40));
        try {
            array.put(50, "e");
            fail("a frozen array must not change");
        } catch (UnsupportedOperationException expected) {
            // expected
        }
    }

    @Test
    public void builderHandsOutFrozenArrays() {
        // The lambda puts key 2 before key 1, but entries come out sorted, so index 1 holds key 2.
        SparseArray<Integer> built = SparseArray.from(b -> b.put(2, 20).put(1, 10));
        // A built array is expected to equal one made by SparseArray.of with the same pair.
        assertEquals(SparseArray.of(1, 10), SparseArray.<Integer>builder().put(1, 10).build());
        assertEquals(2, built.entries().get(1).key);
        try {
            built.clear();
            fail("a built array must not change");
        } catch (UnsupportedOperationException expected) {
            // expected
        }
    }
}
