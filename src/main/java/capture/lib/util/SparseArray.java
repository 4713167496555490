/*
 * Keeps long keys in ascending order in a keys array that runs parallel to a values array, with
 * size counting the slots in use. Lookups binary-search that used prefix, and inserts and removals
 * shift the tail with System.arraycopy. put, remove and clear call checkNotFrozen first, so once
 * freeze has set the flag an instance can be shared and only read. Builder fills a changeable
 * array, freezes it on build and starts a fresh one; of and from hand out frozen instances the
 * same way. values and entries copy the used prefix, so these views do not follow later changes.
 */
package capture.lib.util;

import capture.lib.util.async.Consumer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Map from long keys to values, kept sorted by key in two arrays. Once frozen it can no longer be
 * changed, so frozen arrays can be shared between states.
 */
public class SparseArray<T> {
    /**
     * Zero-length arrays shared by every instance made with capacity 0. They are never written to,
     * because put sees size equal to length (0 == 0) and grows before storing anything.
     */
    private static final long[] EMPTY_KEYS = new long[0];
    private static final Object[] EMPTY_VALUES = new Object[0];
    /**
     * Frozen, so the single instance that of() hands out cannot be changed by any caller.
     */
    private static final SparseArray<?> EMPTY = new SparseArray<>().freeze();

    /**
     * Only the first size slots count: those keys are strictly ascending with no duplicates,
     * because put overwrites an existing key instead of adding it again.
     */
    private long[] keys;
    /**
     * Slots at or past size hold null once remove or clear has run, so the array keeps no
     * reference to removed values.
     */
    private Object[] values;
    private int size;
    private boolean frozen;

    /**
     * One key and its value.
     */
    public static final class Entry<T> {
        /**
         * An int, filled by narrowing the long key in entries().
         */
        public final int key;
        public final T value;

        public Entry(int key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Collects entries and hands out the frozen array.
     */
    public static final class Builder<T> {
        /**
         * Replaced by a new empty array on every build, so a built array is never changed through
         * the builder.
         */
        private SparseArray<T> array;

        /**
         * Package-private; code outside the package gets a builder through SparseArray.builder.
         */
        Builder(int capacity) {
            array = new SparseArray<>(capacity);
        }

        public Builder<T> put(long key, T value) {
            array.put(key, value);
            return this;
        }

        public Builder<T> putAll(SparseArray<? extends T> other) {
            array.putAll(other);
            return this;
        }

        public T get(long key) {
            return array.get(key);
        }

        public T remove(long key) {
            return array.remove(key);
        }

        public int size() {
            return array.size();
        }

        /**
         * True when the builder holds exactly the keys of the other array, with equal values.
         */
        public boolean equalToArray(SparseArray<?> other) {
            // Uses SparseArray.equals, which compares keys and values but not the frozen flag.
            return array.equals(other);
        }

        /**
         * Returns the frozen array; the builder starts over empty.
         */
        public SparseArray<T> build() {
            // The handed-out array is frozen; without the fresh array below, the next put on this
            // builder would throw UnsupportedOperationException.
            SparseArray<T> result = array.freeze();
            array = new SparseArray<>();
            return result;
        }

        public SparseArray<T> freeze() {
            return build();
        }
    }

    public SparseArray() {
        this(0);
    }

    public SparseArray(int capacity) {
        keys = capacity == 0 ? EMPTY_KEYS : new long[capacity];
        values = capacity == 0 ? EMPTY_VALUES : new Object[capacity];
    }

    /**
     * A changeable copy of the other array.
     */
    public SparseArray(SparseArray<? extends T> other) {
        // Copies only the used prefix, so the copy's capacity equals other.size. The copy is not
        // frozen even when other is.
        keys = Arrays.copyOf(other.keys, other.size);
        values = Arrays.copyOf(other.values, other.size);
        size = other.size;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>(0);
    }

    public static <T> Builder<T> builder(int capacity) {
        return new Builder<>(capacity);
    }

    /**
     * The frozen empty array.
     */
    @SuppressWarnings("unchecked")
    public static <T> SparseArray<T> of() {
        // EMPTY holds no values, so no element is ever read through the cast type.
        return (SparseArray<T>) EMPTY;
    }

    public static <T> SparseArray<T> of(long key, T value) {
        SparseArray<T> result = new SparseArray<>(1);
        result.put(key, value);
        return result.freeze();
    }

    /**
     * Fills a builder with the given function and returns the frozen array.
     */
    public static <T> SparseArray<T> from(Consumer<Builder<T>> fill) {
        Builder<T> builder = builder();
        // fill may call any Builder method; whatever it leaves in the builder is frozen and
        // returned.
        fill.call(builder);
        return builder.build();
    }

    /**
     * Makes this array unchangeable and returns it.
     */
    public SparseArray<T> freeze() {
        frozen = true;
        return this;
    }

    private void checkNotFrozen() {
        if (frozen) {
            throw new UnsupportedOperationException("SparseArray is frozen");
        }
    }

    private int indexOf(long key) {
        // Searches only the used range. It returns the index when the key is found, otherwise
        // -(insertion point) - 1.
        return Arrays.binarySearch(keys, 0, size, key);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Allocated slots, which can be larger than size.
     */
    public int capacity() {
        return keys.length;
    }

    public boolean containsKey(long key) {
        return indexOf(key) >= 0;
    }

    public T get(long key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public T get(long key, T defaultValue) {
        int index = indexOf(key);
        // A key stored with a null value returns null here, not defaultValue.
        return index >= 0 ? (T) values[index] : defaultValue;
    }

    public void put(long key, T value) {
        checkNotFrozen();
        int index = indexOf(key);
        // An existing key keeps its slot and size stays the same.
        if (index >= 0) {
            values[index] = value;
            return;
        }
        // ~index turns the search result back into the insertion point. For keys [2, 5, 9],
        // putting 7 makes the search return -3, and ~(-3) = 2, so 9 moves to slot 3 and 7 goes
        // into slot 2.
        index = ~index;
        if (size == keys.length) {
            // Capacity grows 0, 4, 8, 16, ...; the floor of 4 covers an empty start, where size *
            // 2 would stay 0.
            int newCapacity = Math.max(4, size * 2);
            keys = Arrays.copyOf(keys, newCapacity);
            values = Arrays.copyOf(values, newCapacity);
        }
        // Moves size - index elements one slot right. This is zero when the key goes at the end.
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }

    public void putAll(SparseArray<? extends T> other) {
        // Each put still binary-searches. Keys already here take other's value, and on a frozen
        // array the first put throws.
        for (int i = 0; i < other.size; i++) {
            put(other.keys[i], other.valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private T valueAt(int index) {
        return (T) values[index];
    }

    /**
     * Removes the key; returns its value, or null when absent.
     */
    public T remove(long key) {
        checkNotFrozen();
        // For keys [2, 5, 9], removing 5 finds index 1, moves one element (9) left, drops size to
        // 2 and nulls values[2].
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        T old = valueAt(index);
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        values[size] = null;
        return old;
    }

    public void clear() {
        checkNotFrozen();
        // Nulls only the used values. Keys past size are ignored and capacity is kept for reuse.
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    /**
     * The keys in ascending order, narrowed to int.
     */
    public int[] keys() {
        // Each long key is cast to int.
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = (int) keys[i];
        }
        return result;
    }

    /**
     * The keys in ascending order.
     */
    public long[] longKeys() {
        return Arrays.copyOf(keys, size);
    }

    public Set<Long> keySet() {
        // LinkedHashSet keeps the ascending key order in the boxed copy.
        Set<Long> result = new LinkedHashSet<>();
        for (int i = 0; i < size; i++) {
            result.add(keys[i]);
        }
        return result;
    }

    /**
     * The values in key order, as an unmodifiable list.
     */
    public List<T> values() {
        // A copy made at call time. AbstractList without set or add makes changes through the list
        // throw UnsupportedOperationException.
        final Object[] snapshot = Arrays.copyOf(values, size);
        return new AbstractList<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T get(int index) {
                return (T) snapshot[index];
            }

            @Override
            public int size() {
                return snapshot.length;
            }
        };
    }

    /**
     * The values in key order, as a new list.
     */
    public ArrayList<T> valueList() {
        return new ArrayList<>(values());
    }

    /**
     * The entries in key order, as an unmodifiable list.
     */
    public List<Entry<T>> entries() {
        // Both snapshots are taken now; each get builds a new Entry, narrowing the key to int.
        final long[] keySnapshot = longKeys();
        final Object[] valueSnapshot = Arrays.copyOf(values, size);
        return new AbstractList<Entry<T>>() {
            @SuppressWarnings("unchecked")
            @Override
            public Entry<T> get(int index) {
                return new Entry<>((int) keySnapshot[index], (T) valueSnapshot[index]);
            }

            @Override
            public int size() {
                return keySnapshot.length;
            }
        };
    }

    public List<Entry<T>> entryList() {
        return entries();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SparseArray)) {
            return false;
        }
        SparseArray<?> other = (SparseArray<?>) o;
        // Keys are kept sorted, so comparing slot by slot is enough to match equal contents.
        if (size != other.size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (keys[i] != other.keys[i] || !Objects.equals(values[i], other.values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < size; i++) {
            // Mixes keys and values in slot order, so arrays that are equal under equals give the
            // same hash.
            hash = 31 * hash + Long.hashCode(keys[i]);
            hash = 31 * hash + Objects.hashCode(values[i]);
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Gives text such as {2=a, 5=b}.
            sb.append(keys[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
