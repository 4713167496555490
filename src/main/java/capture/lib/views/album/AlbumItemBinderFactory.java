/*
 * Creates the binders for grid items, flow items and the album header from their views.
 */
package capture.lib.views.album;

public interface AlbumItemBinderFactory {
    AlbumItemBinder.GridItemBinder createGridItemBinder(AlbumItemView.GridItemView view);
    AlbumItemBinder.FlowItemBinder createFlowItemBinder(AlbumItemView.FlowItemView view);
    AlbumHeaderBinder createHeaderBinder(AlbumHeaderView headerView);
}
