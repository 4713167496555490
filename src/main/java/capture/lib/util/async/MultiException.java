package capture.lib.util.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several errors at once, as from AsyncResult.all; the cause is the first of them.
 */
public class MultiException extends Exception {
    private final List<Throwable> errors;

    public MultiException(List<Throwable> errors) {
        // The list must hold at least one error; an empty list throws IndexOutOfBoundsException
        // here.
        super(errors.size() + " errors, first: " + errors.get(0), errors.get(0));
        // Copied, so later changes to the caller's list do not show through.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
