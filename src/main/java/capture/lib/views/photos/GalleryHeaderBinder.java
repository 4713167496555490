/*
 * Binds a gallery section header for a month group or a day group. Each bind takes the title from
 * the group's file at the given index. It asks the shared GalleryBinder for the location text and
 * the section selection state. Each of the four values goes to the view only when it differs from
 * the cached value. A click always logs the tap and toggles the section through the gallery binder
 * only when section select mode is on.
 */
package capture.lib.views.photos;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FileGrouping;

import com.google.common.base.Objects;

public class GalleryHeaderBinder {
    private final GalleryHeaderView view;
    private final GalleryBinder galleryBinder;
    private FileGrouping.Group group;
    private String currText;
    private String currLocationText;
    private boolean currCheckable;
    private boolean currChecked;

    GalleryHeaderBinder(GalleryHeaderView view, GalleryBinder galleryBinder) {
        this.view = view;
        this.galleryBinder = galleryBinder;
    }

    public void bindMonth(FileGrouping.Group grp) {
        // Month headers always take their title from the group's first file, at index 0.
        bind(grp, false, 0);
    }

    public void bindDay(FileGrouping.Group grp, int startIndex) {
        bind(grp, true, startIndex);
    }

    /**
     * The group is stored so that onClick can select the section by its key.
     */
    private void bind(FileGrouping.Group grp, boolean day, int startIndex) {
        group = grp;

        String text = getHeaderTitle(grp, day, startIndex);
        String locationText = galleryBinder.getLocationTextForGroup(grp);
        boolean checkable = galleryBinder.isSectionSelectModeActive();
        boolean checked = galleryBinder.isSectionSelected(grp.key);

        if (!Objects.equal(currText, text)) {
            currText = text;
            view.setText(text);
        }

        if (!Objects.equal(currLocationText, locationText)) {
            currLocationText = locationText;
            view.setLocationText(locationText);
        }

        // The two boolean caches start false, so a first bind with false sends nothing for them,
        // and the view keeps its own starting state until a true value arrives.
        if (!Objects.equal(currCheckable, checkable)) {
            currCheckable = checkable;
            view.setCheckable(checkable);
        }

        if (!Objects.equal(currChecked, checked)) {
            currChecked = checked;
            view.setChecked(checked);
        }
    }

    private String getHeaderTitle(FileGrouping.Group grp, boolean day, int startIndex) {
        // startIndex must be a valid position in the group; the day title and the month title both
        // use that file's creation time.
        FileObject fobj = grp.get(startIndex);
        return day ? galleryBinder.getGalleryDayTitle(fobj.creationTime) : galleryBinder.getGalleryMonthTitle(fobj.creationTime);
    }

    public void onClick() {
        // The new value comes from the cached checked flag, which is what the view last showed,
        // not from a fresh read of the gallery binder.
        boolean newChecked = !currChecked;
        galleryBinder.analytics.galleryHeader(false, newChecked, galleryBinder.isSelectModeActive());
        // Outside section select mode the tap is only logged and no section is selected.
        if (galleryBinder.isSectionSelectModeActive()) {
            galleryBinder.setSectionSelected(group.key, !currChecked);
        }
    }
}
