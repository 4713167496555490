// Stand-in for the editor SDK's missing part (pesdk.utils.IDataSource): a list that tells the callbacks
// added to it (the editor's list adapters) about its changes.
package ly.img.android.pesdk.utils

interface IDataSource {
  fun addCallback(callback: DataSourceArrayList.Callback)

  fun removeCallback(callback: DataSourceArrayList.Callback)
}
