/*
 * Shows the page titles of a tab content holder as a horizontal list and switches the holder's
 * page when a title is clicked. The layout is inflated in init, and each assignment of
 * tabContentHolder rebuilds the list adapter from the holder's titles.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This view shows the page titles of a ImgLyTabContentHolder in a horizontal list.
 * */
open class ImgLyTabBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImgLyUIRelativeContainer(context, attrs, defStyleAttr) {

    private val inflater: LayoutInflater = ImgLyActivity.createStyledInflater(context, defStyleAttr)
    private val listView: HorizontalListView

    init {
        inflater.inflate(R.layout.imgly_widget_actionbar_tabs, this)
        listView = findViewById(R.id.tabList)
    }

    var tabContentHolder: ImgLyTabContentHolder? = null
        set(value) {
            field = value
            updateTabs()
        }

    private fun updateTabs() {
        // With no holder the current list is left unchanged.
        val tabContentHolder = tabContentHolder ?: return

        val adapter = DataSourceListAdapter()
        adapter.setData(DataSourceArrayList(tabContentHolder.pageTitles))
        // The clicked item's position in the adapter becomes the holder's page.
        adapter.setOnItemClickListener { dsi ->
            tabContentHolder.page = adapter.getPosition(dsi)
        }
        // The first title starts selected; with no titles the selection is null.
        adapter.setSelection(tabContentHolder.pageTitles.getOrNull(0))
        listView.adapter = adapter
    }
}
