// Stand-in for the editor SDK's missing part (backend.model.AssetResolver): resolves placeholder assets.
package ly.img.android.pesdk.backend.model

interface AssetResolver<T> {
  val resolverId: String

  /** The values from which this resolver recreates its asset (saved with the asset). */
  val data: Map<String, String>

  fun createNewResolver(valueMap: Map<String, String>): AssetResolver<T>
}
