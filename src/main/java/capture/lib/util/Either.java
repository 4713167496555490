package capture.lib.util;

import com.google.common.base.Preconditions;

/**
 * Allows a value to be one of two types without raising an exception.
 *
 */
public abstract class Either<L, R> {

    /**
     * Gets the left value as a specific type.
     *
     * @return The left value.
     */
    public abstract L getLeft();

    /**
     * Gets the right value as a specific type.
     *
     * @return The right value.
     */
    public abstract R getRight();

    /**
     * Determines if the object is really left or not.
     *
     * @return Returns true if this has a left value.
     */
    public abstract boolean isLeft();

    /**
     * Determines if the object is really right or not.
     *
     * @return Returns true if this has a right value.
     */
    public abstract boolean isRight();

    /**
     * Creates a left value.
     *
     * @param left Left value to create with.
     * @return Returns the created left value.
     */
    public static <L, R> Either<L, R> left(L left) {
        // Null is rejected with NullPointerException, so a Left always holds a value.
        return new Left<>(Preconditions.checkNotNull(left));
    }

    /**
     * Creates a right value.
     *
     * @param right Right value to create with.
     * @return Returns the created right value.
     */
    public static <L, R> Either<L, R> right(R right) {
        // Null is rejected with NullPointerException, so a Right always holds a value.
        return new Right<>(Preconditions.checkNotNull(right));
    }
}
