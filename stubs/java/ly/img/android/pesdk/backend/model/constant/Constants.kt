// Stand-in for the editor SDK's missing part (backend.model.constant): only the called values.
package ly.img.android.pesdk.backend.model.constant

/** How a settings value is saved for undo/redo and restored. */
enum class RevertStrategy { NONE, PRIMITIVE, CLONE_REVERT, SETTINGS_LIST_REVERT, REVERTIBLE_INTERFACE }

/** When the editor writes an output file. */
enum class OutputMode { EXPORT_ALWAYS, EXPORT_IF_NECESSARY }
