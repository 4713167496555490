/*
 * Keeps an immutable state for stepping through a set of photos: the loaded URL, whether content
 * is initialized, the current index, playback flags, title texts, photos keyed by position, seen
 * photo ids and a number per photo id. Static selectors each pull one field out of the state.
 * photoSelector and nextPhotoSelector combine the photos and the index to fetch the current and
 * the following photo, and formattedPhotoDateSelector formats the current one's date. Reducers
 * return this when the value would not change; otherwise they copy fields into a Builder and go
 * through the private constructor. That constructor runs validate, so an index beyond the photos
 * marks playback finished.
 */
package capture.lib.state;

import capture.lib.actions.InstantsAction;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.SparseArray;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.text.DateFormat;
import java.util.Objects;
import java.util.UUID;

public class InstantsState {
  public static final Selector<InstantsState> selector = new SubStateSelector<>(State.selector, 13);
  public static Selector<Boolean> initializedSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.isInitialized
  );
  public static Selector<Boolean> isPlayingSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.isPlaying
  );
  public static Selector<Boolean> finishedPlaybackSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.finishedPlayback
  );
  public static Selector<Boolean> autoplaySelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.autoplay
  );
  public static Selector<Integer> idxSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.currentIdx
  );
  public static Selector<String> titleSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.title
  );
  public static Selector<String> subtitleSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.subtitle
  );
  public static Selector<SparseArray<FileObject>> photosSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.photos
  );
  public static Selector<ImmutableList<UUID>> seenPhotosSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.seenPhotos
  );
  public static Selector<ImmutableMap<UUID, Double>> photosDetailsSelector = MappingSelector.map(InstantsState.selector,
          (InstantsState state) -> state.photosDetail
  );
  /**
   * Photos are looked up by position, so an index with no photo yields an absent Optional.
   */
  public static Selector<Optional<FileObject>> photoSelector = MappingSelector.map(photosSelector, idxSelector,
          (sparse, idx) -> {
            return Optional.fromNullable(sparse.get(idx));
          }
  );
  public static Selector<String> formattedPhotoDateSelector = MappingSelector.map(photoSelector, selectedPhoto -> {
    if (selectedPhoto.isPresent()) {
      // creationTime is read as seconds and scaled to milliseconds; DateFormat.format(Object)
      // accepts the resulting Number. With no photo the result is an empty string.
      return DateFormat.getDateInstance().format(selectedPhoto.get().creationTime*1000d);
    } else {
      return "";
    }
      }
  );
  /**
   * Looks one position ahead; this is absent when the current photo is the last one.
   */
  public static Selector<Optional<FileObject>> nextPhotoSelector = MappingSelector.map(photosSelector, idxSelector,
          (sparse, idx) -> {
            return Optional.fromNullable(sparse.get(idx+1));
          }
  );
  /**
   * Written only by SetContent; onResetUnlessLoaded compares against it to decide between a full
   * and a partial reset.
   */
  private final String loadedUrl;

  public final boolean isInitialized;
  public final int currentIdx;
  public final boolean finishedPlayback;
  public final boolean isPlaying;
  public final boolean autoplay;
  public final String title;
  public final String subtitle;
  public final SparseArray<FileObject> photos;
  public final ImmutableList<UUID> seenPhotos;
  public final ImmutableMap<UUID, Double> photosDetail;

  /**
   * Autoplay starts on, and loadedUrl starts null.
   */
  public InstantsState() {
    this.loadedUrl = null;
    this.isInitialized = false;
    this.currentIdx = 0;
    this.finishedPlayback = false;
    this.isPlaying = false;
    this.autoplay = true;
    this.title = "";
    this.subtitle = "";
    this.photos = SparseArray.<FileObject>builder().build();
    this.seenPhotos = ImmutableList.of();
    this.photosDetail = ImmutableMap.of();
  }

  /**
   * validate runs on the builder first, so the fields copied below are the adjusted ones.
   */
  private InstantsState(Builder builder) {
    builder.validate();
    this.loadedUrl = builder.loadedUrl;
    this.isInitialized = builder.isInitialized;
    this.title = builder.title;
    this.subtitle = builder.subtitle;
    this.currentIdx = builder.currentIdx;
    this.finishedPlayback = builder.finishedPlayback;
    this.autoplay = builder.autoplay;
    this.isPlaying = builder.isPlaying;
    this.photos = builder.photos;
    this.seenPhotos = builder.seenPhotos;
    this.photosDetail = builder.photosDetail;
  }

  @Reducer
  public InstantsState onResetUnlessLoaded(InstantsAction.ResetUnlessLoaded action) {
    // Since loadedUrl starts null, the first call always does a full reset, as does any call with
    // a different URL.
    if (!action.instantUrl.equals(this.loadedUrl)) {
      return new InstantsState();
    }

    // Same URL: title, subtitle, photosDetail, autoplay, isPlaying and loadedUrl stay. The index,
    // photos, seen list and initialized flag are cleared. With isInitialized false, validate skips
    // its checks, so the empty photos do not mark playback finished.
    Builder builder = new Builder(this);
    builder.currentIdx = 0;
    builder.finishedPlayback = false;
    builder.isInitialized = false;
    builder.photos = SparseArray.of();
    builder.seenPhotos = ImmutableList.of();
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState SetContent(InstantsAction.SetContent action) {
    Builder builder = new Builder(this);
    builder.loadedUrl = action.instantUrl;
    builder.isInitialized = true;
    builder.title = action.title;
    builder.subtitle = action.subtitle;
    builder.photos = action.photos;
    builder.seenPhotos = action.seenPhotos;
    builder.photosDetail = action.photosDetail;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onSetTitle(InstantsAction.SetTitle action) {
    if (this.title.equals(action.title)) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.title = action.title;
    return new InstantsState(builder);
  }


  @Reducer
  public InstantsState onSetSubTitle(InstantsAction.SetSubTitle action) {
    // Objects.equals lets either subtitle be null.
    if (Objects.equals(this.subtitle, action.subtitle)) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.subtitle = action.subtitle;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onSetPhotos(InstantsAction.SetPhotos action) {
    // Compares by reference; any new SparseArray replaces the photos.
    if (this.photos == action.photos) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.photos = action.photos;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onSetCurrentIdx(InstantsAction.SetCurrentIdx action) {
    if (currentIdx == action.currentIdx){
      return this;
    }

    Builder builder = new Builder(this);
    builder.currentIdx = action.currentIdx;
    // Changing the index also starts playing. Together with validate, stepping past the last photo
    // leaves isPlaying true with finishedPlayback set.
    builder.isPlaying = true;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onSetAutoplay(InstantsAction.SetAutoplay action) {
    if (this.autoplay == action.autoplay) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.autoplay = action.autoplay;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onPlay (InstantsAction.SetPlay action) {
    // Takes isPlaying from the action as given.
    if (this.isPlaying == action.isPlaying) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.isPlaying = action.isPlaying;
    return new InstantsState(builder);
  }

  @Reducer
  public InstantsState onPause (InstantsAction.SetPause action) {
    // Like onPlay, this copies the action's isPlaying value, so the flag it sets depends on that
    // value alone.
    if (this.isPlaying == action.isPlaying) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.isPlaying = action.isPlaying;
    return new InstantsState(builder);
  }
  /**
   * Mutable copy of every state field; the raw types let the action's collections be assigned
   * directly.
   */
  private static class Builder {
    String loadedUrl;
    boolean isInitialized;
    int currentIdx;
    boolean isPlaying;
    boolean finishedPlayback;
    boolean autoplay;
    String title;
    String subtitle;
    SparseArray photos;
    ImmutableList seenPhotos;
    ImmutableMap photosDetail;
    Builder (InstantsState state) {
      this.loadedUrl = state.loadedUrl;
      this.isInitialized = state.isInitialized;
      this.currentIdx = state.currentIdx;
      this.isPlaying = state.isPlaying;
      this.finishedPlayback = state.finishedPlayback;
      this.autoplay  = state.autoplay;
      this.title = state.title;
      this.subtitle = state.subtitle;
      this.photos = state.photos;
      this.seenPhotos = state.seenPhotos;
      this.photosDetail = state.photosDetail;
    }

    // An index past the last photo marks playback as finished; a negative one is clamped to the start.
    void validate() {
      // Before content is initialized the index is left as it is and playback is never marked
      // finished.
      if (this.isInitialized) {
        // Example: 3 photos give a last index of 2, so index 3 sets finishedPlayback and returns
        // at once, leaving the index at 3.
        if (currentIdx > photos.size() - 1) {
          finishedPlayback = true;
          return;
        }

        if (currentIdx < 0) {
          currentIdx = 0;
        }
      }
    }
  }
}
