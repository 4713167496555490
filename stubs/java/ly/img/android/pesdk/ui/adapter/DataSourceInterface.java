// Stand-in for the editor SDK's missing ui.adapter.DataSourceInterface: an entry that a
// DataSourceListAdapter shows.
package ly.img.android.pesdk.ui.adapter;

public interface DataSourceInterface {
}
