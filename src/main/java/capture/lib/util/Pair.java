/*
 * Holds two nullable values that cannot be reassigned. equals and hashCode use Objects.equals and
 * Objects.hashCode, so null members compare and hash without failing, and equal pairs give equal
 * hashes.
 */
package capture.lib.util;

import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> makePair(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair, including a subclass, can be equal to this one.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
