package capture.lib.util;

/**
 * Left side of an Either; getRight always throws.
 */
final class Left extends Either {
    private final Object reference;

    Left(Object reference) {
        this.reference = reference;
    }

    public Object getLeft() {
        return reference;
    }

    public Object getRight() {
        throw new IllegalStateException("Either.getRight() cannot be called on a left value");
    }

    public boolean equals(Object other) {
        if (other instanceof Left) {
            Left rhs = (Left) other;
            // A null reference makes equals throw instead of returning false.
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
