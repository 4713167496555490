/*
 * Binds a month row in the fast scroller. bind takes the month from the node key, asks the gallery
 * binder for its title and shows it in sentence case. The node is kept so that a click can send
 * the gallery binder to that month.
 */
package capture.lib.views.photos;

import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.MiscUtil;

import com.google.common.base.Objects;

public class FastScrollerItemBinder {
    private final FastScrollerItemView view;
    private final GalleryBinder galleryBinder;
    private String currText;
    private FastScrollerLocationSelector.FastScrollerLocationNode currMonth;

    FastScrollerItemBinder(FastScrollerItemView view, GalleryBinder galleryBinder) {
        this.view = view;
        this.galleryBinder = galleryBinder;
    }

    public void bind(FastScrollerLocationSelector.FastScrollerLocationNode month) {
        // The node is stored before the text check, so onClick reports the latest bound node even
        // when the text did not change.
        currMonth = month;
        int key =  month.parseKeyToInt();
        int m = FileGrouping.getMonthFromKey(key);
        String text = galleryBinder.getFastScrollerMonthTitle(m);

        // The comparison uses the raw title while the view gets the sentence-case form, so the
        // cache holds the unconverted text.
        if (!Objects.equal(text, currText)) {
            view.setText(MiscUtil.toSentenceCase(text));
            currText = text;
        }
    }

    public void onClick() {
        galleryBinder.onFastScrollerItemClicked(currMonth);
    }
}
