/*
 * Rejects any non-null value by throwing ClassCastException, while null returns normally.
 */
package android.support.v4.media.session;

public abstract class MediaSessionCompat$$ExternalSyntheticThrowCCEIfNotNull0 {
    public static void m(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
