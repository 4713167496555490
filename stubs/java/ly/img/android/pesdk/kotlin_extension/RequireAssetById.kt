// Stand-in for the editor SDK's missing part (kotlin_extension: AssetConfig.requireAssetById): the
// registered asset of a type and id, by reified type or Kotlin class; none is an error.
package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig

inline fun <reified T : AbstractAsset> AssetConfig.requireAssetById(id: String): T = requireAssetById(T::class.java, id)

fun <T : AbstractAsset> AssetConfig.requireAssetById(type: KClass<T>, id: String): T = requireAssetById(type.java, id)
