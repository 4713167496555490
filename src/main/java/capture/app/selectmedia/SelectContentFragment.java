/*
 * Builds the media picker screen, with a file list narrowed by boolean flags from the fragment's
 * argument Bundle. onCreateView reads the flags and turns them into a filter selector, built from
 * the undoable-deletes and current-album selectors. It wraps that filter in a FileListSelector
 * over all logical files. It then returns a SelectExternalMediaView that shows those files and
 * honours the multiple-selection flag.
 */
package capture.app.selectmedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileListSelector;

public class SelectContentFragment extends Fragment {
    /**
     * Argument keys, each read as a boolean in onCreateView; a caller sets them on the Bundle
     * before the fragment creates its view.
     */
    public static final String LOCAL_ONLY = "localOnly";
    public static final String ALLOW_MULTIPLE = "allowMultiple";
    public static final String ACCOUNT_ONLY = "accountOnly";
    public static final String EXCLUDE_ACCOUNT = "excludeAccount";
    public static final String EXCLUDE_VIDEOS = "excludeVideos";
    public static final String EXCLUDE_ALBUM = "exceptAlbumFiles";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        boolean localMediaOnly = false;
        // With no Bundle, or with a key absent, multiple selection is on and every other flag is
        // off.
        boolean allowMultiple = true;
        boolean accountOnly = false;
        boolean excludeAccount = false;
        boolean excludeVideos = false;
        boolean exceptAlbumFiles = false;
        if (args != null) {
            localMediaOnly = args.getBoolean(LOCAL_ONLY, false);
            allowMultiple = args.getBoolean(ALLOW_MULTIPLE, true);
            accountOnly = args.getBoolean(ACCOUNT_ONLY, false);
            excludeAccount = args.getBoolean(EXCLUDE_ACCOUNT, false);
            excludeVideos = args.getBoolean(EXCLUDE_VIDEOS, false);
            exceptAlbumFiles = args.getBoolean(EXCLUDE_ALBUM, false);
        }

        // effectively final copies for use in the lambda
        final boolean keepLocalOnly = localMediaOnly;
        final boolean keepAccountOnly = accountOnly;
        final boolean dropAccount = excludeAccount;
        final boolean dropVideos = excludeVideos;
        final boolean dropAlbumFiles = exceptAlbumFiles;

        // The lambda combines the two selectors' values. It starts from everything except undoable
        // deletes, so files pending deletion never appear. "and" narrows the result and "except"
        // removes from it. For example, with localOnly and excludeVideos set, the result is all
        // files minus undoable deletes, kept only if local, minus videos.
        Selector<FileListSelector.FileFilter> filterSelector = MappingSelector.map(FileListSelector.undoableDeletesFilterSelector, FileListSelector.currentAlbumFilterSelector, (undoDeleteFilter, currentAlbumFilter) -> {
            FileListSelector.FileFilter filter = FileListSelector.keepAllFilter.except(undoDeleteFilter);
            if (keepLocalOnly) filter = filter.and(FileListSelector.keepLocalFilter);
            if (keepAccountOnly) filter = filter.and(FileListSelector.keepAccountFilter);
            if (dropAccount) filter = filter.except(FileListSelector.keepSyncedFilesFilter);
            if (dropVideos) filter = filter.except(FileListSelector.keepVideosFilter);
            // Drops files in the current album.
            if (dropAlbumFiles) filter = filter.except(currentAlbumFilter);
            return filter;
        });

        // The list holds the files from all logical files that pass the filter above.
        FileListSelector items = new FileListSelector(filterSelector, TimelineState.allLogicalFilesSelector);

        return new SelectExternalMediaView(getActivity(), items, TimelineState.allNonMasterGroupFilesSelector, allowMultiple);
    }
}
