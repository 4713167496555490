/*
 * Holds the right value of an Either. getRight returns it, and getLeft throws. Equality and
 * hashing go to the held value.
 */
package capture.lib.util;

/**
 * Right side of an Either; getLeft always throws.
 */
final class Right<L, R> extends Either<L, R> {
    private final R reference;

    Right(R reference) {
        this.reference = reference;
    }

    public L getLeft() {
        throw new IllegalStateException("Either.getLeft() cannot be called on a right value");
    }

    public R getRight() {
        return reference;
    }

    public boolean equals(Object other) {
        // Only another Right can be equal to this one.
        if (other instanceof Right) {
            Right rhs = (Right) other;
            return reference.equals(rhs.reference);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return reference.hashCode();
    }

    public boolean isLeft() {
        return false;
    }

    public boolean isRight() {
        return true;
    }
}
