/*
 * Holds one immutable snapshot of a photo collection's playback state, plus the reducers that
 * produce the next snapshot from collection actions. The static selectors read single fields from
 * the snapshot that SubStateSelector pulls out of the root State. Most reducers copy every field
 * into a Builder, override a few, and build through the private constructor, which runs
 * Builder.validate first. onResetUnlessLoaded can instead return a fresh default instance.
 * Reducers that would change nothing return the current instance unchanged.
 */
package capture.lib.state;

import capture.lib.actions.CollectionAction;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.SparseArray;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CollectionState {

    /**
     * Every field selector below is mapped from this one, except selectModeSelector.
     */
    public static final Selector<CollectionState> selector = new SubStateSelector<>(State.selector, 14);

    public static Selector<Boolean> initializedSelector = MappingSelector.map(selector, s -> s.isInitialized);

    /**
     * Reads SelectionState's active flag rather than any field of this class.
     */
    public static Selector<Boolean> selectModeSelector = MappingSelector.map(SelectionState.selector(0), s -> s.active);

    public static Selector<Boolean> isPlayingSelector = MappingSelector.map(selector, s -> s.isPlaying);

    public static Selector<Boolean> finishedPlaybackSelector = MappingSelector.map(selector, s -> s.finishedPlayback);

    public static Selector<Boolean> autoplaySelector = MappingSelector.map(selector, s -> s.autoplay);

    public static Selector<Integer> idxSelector = MappingSelector.map(selector, s -> s.currentIdx);

    public static Selector<String> titleSelector = MappingSelector.map(selector, s -> s.title);

    public static Selector<String> subtitleSelector = MappingSelector.map(selector, s -> s.subtitle);

    public static Selector<String> typeSelector = MappingSelector.map(selector, s -> s.collectionType);

    public static Selector<List<FileObject>> photosSelector = MappingSelector.map(selector, s -> s.photos);

    /**
     * Raw ImmutableList type, so element types are not checked when seenPhotos is read.
     */
    public static Selector<ImmutableList> seenPhotosSelector = MappingSelector.map(selector, s -> s.seenPhotos);

    public static Selector<List<FileObject>> highlightsSelector = MappingSelector.map(selector, s -> s.highlights);

    public static Selector<ImmutableMap<UUID, Double>> photosDetailsSelector = MappingSelector.map(selector, s -> s.photosDetail);

    /**
     * A null collectionUUID, as in the default state or after a same-URL reset, comes out as
     * Optional.absent() instead of null.
     */
    public static Selector<Optional<UUID>> uuidSelector = MappingSelector.map(selector, s -> Optional.fromNullable(s.collectionUUID));

    public static Selector<String> url = MappingSelector.map(selector, s -> s.loadedUrl);

    public static Selector<String> loadedUrlSelector = MappingSelector.map(selector, s -> s.loadedUrl);

    public static Selector<String> emojiSelector = MappingSelector.map(selector, s -> s.emoji);

    public final int themeColor;

    public final int coverColor;

    public static Selector<Integer> themeColorSelector = MappingSelector.map(selector, s -> s.themeColor);

    public static Selector<Integer> coverColorSelector = MappingSelector.map(selector, s -> s.coverColor);

    public static Selector<String> updateCardTitleSelector = MappingSelector.map(selector, s -> s.updateCardTitle);

    public static Selector<String> updateCardBodySelector = MappingSelector.map(selector, s -> s.updateCardBody);

    public final List<FileObject> photos;

    public final ImmutableList seenPhotos;

    public final List<FileObject> highlights;

    public final ImmutableMap photosDetail;

    public final boolean isInitialized;

    public final int currentIdx;

    public final String emoji;

    public final boolean autoplay;

    public final boolean finishedPlayback;

    public final boolean isPlaying;

    public final String title;

    public final String subtitle;

    public final String updateCardTitle;

    public final String updateCardBody;

    public final String collectionType;

    public UUID collectionUUID;

    /**
     * Kept private, so it can be read only through url or loadedUrlSelector; onResetUnlessLoaded
     * compares it to the incoming URL.
     */
    private final String loadedUrl;


    /**
     * Default state: not initialized, autoplay on, playback neither running nor finished, empty
     * strings and collections, and no UUID. It bypasses validate, which would do nothing anyway
     * because isInitialized is false. photos is a mutable ArrayList while the other collections
     * are immutable.
     */
    public CollectionState() {
        loadedUrl = "";
        isInitialized = false;
        currentIdx = 0;
        themeColor = 16777215;
        coverColor = 9046795;
        emoji = "";
        finishedPlayback = false;
        isPlaying = false;
        autoplay = true;
        title = "";
        subtitle = "";
        updateCardTitle = "";
        updateCardBody = "";
        collectionType = "";
        SparseArray.builder();
        photos = new ArrayList<>();
        seenPhotos = ImmutableList.of();
        highlights = ImmutableList.of();
        photosDetail = ImmutableMap.of();
        collectionUUID = null;
    }

    /**
     * validate runs before any field is copied, so a clamped currentIdx or a newly set
     * finishedPlayback is what the new state stores.
     */
    private CollectionState(Builder builder) {
        builder.validate();
        loadedUrl = builder.loadedUrl;
        isInitialized = builder.isInitialized;
        title = builder.title;
        subtitle = builder.subtitle;
        updateCardTitle = builder.updateCardTitle;
        updateCardBody = builder.updateCardBody;
        collectionType = builder.collectionType;
        currentIdx = builder.currentIdx;
        themeColor = builder.themeColor;
        coverColor = builder.coverColor;
        emoji = builder.emoji;
        finishedPlayback = builder.finishedPlayback;
        autoplay = builder.autoplay;
        isPlaying = builder.isPlaying;
        photos = builder.photos;
        seenPhotos = builder.seenPhotos;
        highlights = builder.highlights;
        photosDetail = builder.photosDetail;
        collectionUUID = builder.collectionUUID;
    }

    @Reducer
    public CollectionState onResetUnlessLoaded(CollectionAction.ResetUnlessLoaded action) {
        // action.url must be non-null, or equals throws. A different URL discards everything,
        // including title, autoplay and isPlaying, by returning the default state.
        if (!action.url.equals(loadedUrl)) {
            return new CollectionState();
        }
        // Same URL: loadedUrl, title, subtitle, update-card text, autoplay, isPlaying and
        // photosDetail are kept, and the remaining fields go back to their defaults.
        final Builder b = new Builder(this);
        b.currentIdx = 0;
        b.themeColor = 16777215;
        b.coverColor = 9046795;
        b.collectionType = "";
        b.emoji = "";
        b.finishedPlayback = false;
        // With isInitialized false, validate skips its checks, so currentIdx 0 is stored as is.
        b.isInitialized = false;
        b.photos = new ArrayList<>();
        b.seenPhotos = ImmutableList.of();
        b.highlights = ImmutableList.of();
        b.collectionUUID = null;
        return new CollectionState(b);
    }

    @Reducer
    public CollectionState onSetContent(CollectionAction.SetContent action) {
        final Builder b = new Builder(this);
        b.loadedUrl = action.url;
        // Setting this true makes validate check currentIdx against the new highlights.
        b.isInitialized = true;
        b.title = action.title;
        b.subtitle = action.subtitle;
        b.collectionType = action.collectionType;
        b.updateCardTitle = action.updateCardTitle;
        b.updateCardBody = action.updateCardBody;
        // An initIdx equal to the highlight count restarts at 0. For example, with 5 highlights
        // initIdx 5 becomes 0, while initIdx 6 is kept and validate then sets finishedPlayback.
        // highlights must be non-null here.
        b.currentIdx = action.initIdx == action.highlights.size() ? 0 : action.initIdx;
        b.themeColor = action.themeColor;
        b.coverColor = action.coverColor;
        b.emoji = action.emoji;
        b.photos = action.photos;
        b.seenPhotos = action.seenPhotos;
        b.highlights = action.highlights;
        b.photosDetail = action.photosDetail;
        b.collectionUUID = action.collectionUUID;
        return new CollectionState(b);
    }

    @Reducer
    public CollectionState onSetTitle(CollectionAction.SetTitle action) {
        // title.equals needs the current title to be non-null; the defaults and onSetContent set
        // it from the action.
        if (title.equals(action.title)) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.title = action.title;
            return new CollectionState(builder);
        }
    }

    @Reducer
    public CollectionState onSetSubTitle(CollectionAction.SetSubTitle action) {
        // Objects.equals tolerates a null subtitle on either side.
        if (Objects.equals(subtitle, action.subtitle)) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.subtitle = action.subtitle;
            return new CollectionState(builder);
        }
    }


    @Reducer
    public CollectionState onSetPhotos(CollectionAction.SetPhotos action) {
        // Reference comparison: a different list object with the same contents still yields a new
        // state.
        if (photos == action.photos) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.photos = action.photos;
            return new CollectionState(builder);
        }
    }

    @Reducer
    public CollectionState onSetCurrentIdx(CollectionAction.SetCurrentIdx action) {
        // An index equal to the current one leaves isPlaying untouched; this path does not start
        // playback.
        if (currentIdx == action.currentIdx) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.currentIdx = action.currentIdx;
            // Any index change also starts playback. validate then clamps a negative index to 0,
            // or sets finishedPlayback if the index is past the last highlight while initialized.
            builder.isPlaying = true;
            return new CollectionState(builder);
        }
    }

    @Reducer
    public CollectionState onSetAutoplay(CollectionAction.SetAutoplay action) {
        if (autoplay == action.autoplay) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.autoplay = action.autoplay;
            return new CollectionState(builder);
        }
    }

    @Reducer
    public CollectionState onPlay(CollectionAction.SetPlay action) {
        // Both onPlay and onPause copy action.isPlaying as given, so which flag value results
        // depends on the action, not on the reducer.
        if (isPlaying == action.isPlaying) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.isPlaying = action.isPlaying;
            return new CollectionState(builder);
        }
    }

    @Reducer
    public CollectionState onPause(CollectionAction.SetPause action) {
        if (isPlaying == action.isPlaying) {
            return this;
        } else {
            Builder builder = new Builder(this);
            builder.isPlaying = action.isPlaying;
            return new CollectionState(builder);
        }
    }

    /**
     * Mutable copy of every field, used so each reducer only writes what it changes; it is private
     * and built only from an existing state.
     */
    private static class Builder {

        String loadedUrl;
        boolean isInitialized;
        int currentIdx;
        public int themeColor;
        public int coverColor;
        public String emoji;
        boolean isPlaying;
        boolean finishedPlayback;
        boolean autoplay;
        String title;
        String subtitle;
        public String updateCardTitle;
        public String updateCardBody;
        public String collectionType;
        List<FileObject> photos;
        ImmutableList seenPhotos;
        List<FileObject> highlights;
        ImmutableMap photosDetail;
        public UUID collectionUUID;

        /**
         * Copies references, so photos, seenPhotos, highlights and photosDetail are shared with
         * the source state, not duplicated.
         */
        Builder(CollectionState state) {
            loadedUrl = state.loadedUrl;
            isInitialized = state.isInitialized;
            currentIdx = state.currentIdx;
            themeColor = state.themeColor;
            coverColor = state.coverColor;
            emoji = state.emoji;
            isPlaying = state.isPlaying;
            this.finishedPlayback = state.finishedPlayback;
            autoplay = state.autoplay;
            title = state.title;
            subtitle = state.subtitle;
            updateCardTitle = state.updateCardTitle;
            updateCardBody = state.updateCardBody;
            collectionType = state.collectionType;
            photos = state.photos;
            seenPhotos = state.seenPhotos;
            highlights = state.highlights;
            photosDetail = state.photosDetail;
            collectionUUID = state.collectionUUID;
        }

        // An index past the last highlight marks playback as finished; a negative one is clamped to 0.
        void validate() {
            // Nothing is checked before initialization. finishedPlayback is only ever set to true
            // here, never cleared, so it stays true until a reset or default state.
            if (isInitialized) {
                // highlights.size() - 1 is -1 for an empty list, so any index, including 0, counts
                // as finished. With 3 highlights, index 3 finishes while index 2 does not.
                if (currentIdx > highlights.size() - 1) {
                    finishedPlayback = true;
                } else if (currentIdx < 0) {
                    currentIdx = 0;
                }
            }
        }
    }
}
