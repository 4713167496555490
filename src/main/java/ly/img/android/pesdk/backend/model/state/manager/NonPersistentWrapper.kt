package ly.img.android.pesdk.backend.model.state.manager

/**
 * Marks value dumps of values that are not persistent.
 *
 * @suppress
 */
sealed interface NonPersistentWrapper {
    /**
     * A dump entry for which restoreValueDump leaves the value unchanged.
     */
    object Empty : NonPersistentWrapper
    /**
     * Wraps a non persistent dump, which restoreValueDump unwraps before restoring.
     */
    data class Value(val value: Any?) : NonPersistentWrapper
}
