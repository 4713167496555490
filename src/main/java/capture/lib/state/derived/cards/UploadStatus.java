/*
 * Coarse upload state that UploadCardSelector.getStatus derives from a card type.
 */
package capture.lib.state.derived.cards;

public enum UploadStatus {
    FINISHED,
    UPLOADING,
    PREPARING,
    STALLED
}
