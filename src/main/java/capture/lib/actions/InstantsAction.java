/*
 * Action messages for an instant view, covering its URL, title, subtitle, photo collections,
 * current index and playback. SetContent sets the whole payload in one action, while SetTitle,
 * SetSubTitle and SetPhotos each replace one part. SetCurrentIdx, SetAutoplay, SetPause and
 * SetPlay steer playback. All payload fields are public and final and are set only in the
 * constructors.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class InstantsAction {

    /**
     * Keyed by the instant URL.
     */
    public static final class ResetUnlessLoaded implements Action {
        public final String instantUrl;
        public ResetUnlessLoaded (String instantUrl) {
            this.instantUrl = instantUrl;
        }
    }

    /**
     * Bundles everything the view shows for one instant so that a single dispatch replaces it.
     */
    public static final class SetContent implements Action {
        public final String instantUrl;
        public final String title;
        public final String subtitle;
        public final SparseArray photos;
        /**
         * seenPhotos and photosDetail are raw Guava types, so their element types are not checked
         * at compile time.
         */
        public final ImmutableList seenPhotos;
        public final ImmutableMap photosDetail;

        public SetContent(final String instantUrl, final String title, final String subtitle,
                          final SparseArray photos, final ImmutableList seenPhotos,
                          final ImmutableMap photosDetail) {
            this.instantUrl = instantUrl;
            this.title = title;
            this.subtitle = subtitle;
            this.photos = photos;
            this.seenPhotos = seenPhotos;
            this.photosDetail = photosDetail;
        }
    }

    public static class SetTitle implements Action {
        public final String title;
        public SetTitle (final String title) {
            this.title = title;
        }
    }

    public static class SetSubTitle implements Action {
        public final String subtitle;
        public SetSubTitle (final String subtitle) {
            this.subtitle = subtitle;
        }
    }

    public static class SetPhotos implements Action {
        public final SparseArray photos;
        public SetPhotos (final SparseArray photos) {
            this.photos = photos;
        }
    }

    public static class SetCurrentIdx implements Action {
        public final int currentIdx;
        public SetCurrentIdx (final int currentIdx) {
            this.currentIdx = currentIdx;
        }
    }

    public static class SetAutoplay implements Action {
        public final boolean autoplay;
        public SetAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
        }
    }

    /**
     * Takes no argument: isPlaying is always false here and always true in SetPlay, which lets a
     * consumer read the same field from either action.
     */
    public static class SetPause implements Action {
        public final boolean isPlaying;
        public SetPause () {
            isPlaying = false;
        }
    }

    public static class SetPlay implements Action {
        public final boolean isPlaying;
        public SetPlay () {
            isPlaying = true;
        }
    }
}
