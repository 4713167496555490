/*
 * Holds the left value of an Either; isLeft is true and getRight throws IllegalStateException.
 */
package capture.lib.util;

final class Left<L, R> extends Either<L, R> {
    private final L reference;

    Left(L reference) {
        this.reference = reference;
    }

    public L getLeft() {
        return reference;
    }

    public R getRight() {
        throw new IllegalStateException("Either.getRight() cannot be called on a left value");
    }

    /**
     * Comparing a Left that holds null throws NullPointerException here.
     */
    public boolean equals(Object other) {
        if (other instanceof Left) {
            Left rhs = (Left) other;
            return reference.equals(rhs.reference);
        } else {
            return false;
        }
    }

    public boolean isLeft() {
        return true;
    }

    public boolean isRight() {
        return false;
    }
}
