/*
 * Redux actions for a collection view. SetContent delivers a whole collection at once, while the
 * smaller actions change one part each: title, subtitle, photos, current index, autoplay, or the
 * play and pause state. ResetUnlessLoaded carries only a url.
 */
package capture.lib.actions;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Action;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.UUID;

public class CollectionAction {

    public static final class ResetUnlessLoaded implements Action {
        public final String url;

        public ResetUnlessLoaded(String url) {
            this.url = url;
        }
    }

    public static final class SetContent implements Action {

        public final String url;

        public final String title;
        public final String subtitle;
        public final String updateCardTitle;
        public final String updateCardBody;
        public final String collectionType;
        public final int initIdx;
        public final int themeColor;
        public final int coverColor;
        public final String emoji;
        public final List<FileObject> photos;
        public final ImmutableList seenPhotos;
        public final List<FileObject> highlights;
        public final ImmutableMap photosDetail;
        public final UUID collectionUUID;

        /**
         * Each argument is stored by reference, nulls included. photos and highlights are plain
         * lists the caller can still change, while seenPhotos and photosDetail are Guava immutable
         * collections used as raw types.
         */
        public SetContent(String url, String title, String subtitle, String updateCardTitle, String updateCardBody, String collectionType, int initIdx, int themeColor, int coverColor, String emoji, List<FileObject> photos, ImmutableList seenPhotos, List<FileObject> highlights, ImmutableMap photosDetail, UUID collectionUUID) {
            this.url = url;
            this.title = title;
            this.subtitle = subtitle;
            this.updateCardTitle = updateCardTitle;
            this.updateCardBody = updateCardBody;
            this.collectionType = collectionType;
            // initIdx is fixed at load time; SetCurrentIdx carries later index changes as a
            // separate action.
            this.initIdx = initIdx;
            this.themeColor = themeColor;
            this.coverColor = coverColor;
            this.emoji = emoji;
            this.photos = photos;
            this.seenPhotos = seenPhotos;
            this.highlights = highlights;
            this.photosDetail = photosDetail;
            this.collectionUUID = collectionUUID;
        }
    }

    public static class SetTitle implements Action {
        public final String title;

        public SetTitle(String title) {
            this.title = title;
        }
    }

    public static class SetSubTitle implements Action {
        public final String subtitle;

        public SetSubTitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }

    public static class SetPhotos implements Action {
        public final List<FileObject> photos;

        public SetPhotos(List<FileObject> photos) {
            this.photos = photos;
        }
    }

    public static class SetCurrentIdx implements Action {
        public final int currentIdx;

        public SetCurrentIdx(int currentIdx) {
            this.currentIdx = currentIdx;
        }
    }

    public static class SetAutoplay implements Action {
        public final boolean autoplay;

        public SetAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
        }
    }

    public static class SetPlay implements Action {
        /**
         * isPlaying is fixed at true, so SetPlay and SetPause expose the same field name with
         * opposite values.
         */
        public final boolean isPlaying = true;

        public SetPlay() {
        }
    }

    public static class SetPause implements Action {
        /**
         * Always false, the counterpart of SetPlay.
         */
        public final boolean isPlaying = false;

        public SetPause() {
        }
    }
}
