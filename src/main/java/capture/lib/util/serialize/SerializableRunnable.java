package capture.lib.util.serialize;

import java.io.Serializable;

/**
 * A Runnable that can be kept in saved state (e.g. a dialog's arguments).
 */
public interface SerializableRunnable extends Runnable, Serializable {
}
