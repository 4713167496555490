/*
 * Display surface for one filter chip, fed by FilterItemBinder; its image comes from the inherited
 * ImageBinder.ImageView contract.
 */
package capture.lib.views.photos.filter;

import capture.lib.media.ImageBinder;

public interface FilterItemView extends ImageBinder.ImageView {

    interface BinderFactory {
        FilterItemBinder createItemBinder(FilterItemView view);
    }

    void setName(String name);

    void setCount(int count);

    void setActive(boolean active);

    void setIcon(int assetType);
}
