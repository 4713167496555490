package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

/**
 * AssetConfig is an collection of multiple [AbstractAsset] by [KClass].
 */
open class AssetConfig(parcel: Parcel? = null) :
  ImglySettings(parcel) {

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any = super.clone()

  /**
   * The assetMaps contains a collection of all added assets.
   */
  private var assetMaps: HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>> by NonNullValue(
    HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>().apply {
      // The crop map starts with free crop followed by seven fixed ratios, in this order. Each
      // ratio is given as width then height, so 16 and 9 give a landscape 16:9.
      put(CropAspectAsset::class.java, ConfigMap(CropAspectAsset::class.java).apply {
        add(CropAspectAsset.FREE_CROP)
        add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
        add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
        add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
        add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
        add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
        add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
        add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
      } as ConfigMap<in AbstractAsset>)
    }
  )

  /**
   * The registered [AssetResolver]s by their resolver ID.
   */
  private var resolver by valueOfEmptyHashMap<String, AssetResolver<*>>(true)

  /**
   * Returns a loaded list of [AbstractAsset]s identified by a [KClass] the [AbstractAsset] extens.
   *
   * @return a [ConfigMap] that contains an list with concrete subclass of [AbstractAsset]
   */
  fun <T : AbstractAsset> getAssetMap(type: KClass<T>): ConfigMap<T> = getAssetMap(type.java)

  /**
   * Returns a loaded list of [AbstractAsset]s identified a [Class] of the [AbstractAsset].
   *
   * @return a [ConfigMap] that contains an list with concrete subclass of [AbstractAsset]
   */
  fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> {
    // A missing type is registered with a new empty map, so later lookups return the same instance
    // that the caller fills in.
    val map: ConfigMap<T> = assetMaps[type] as ConfigMap<T>?
      ?: ConfigMap<T>(type).also { assetMaps.put(type, it as ConfigMap<in AbstractAsset>) }

    return map
  }

  /**
   * Returns a loaded list of [AbstractAsset]s identified a [Class] of the [AbstractAsset].
   *
   * @return a [ConfigMap] that contains an list with concrete subclass of [AbstractAsset]
   */
  private fun internalGetAssetMap(type: Class<out AbstractAsset>): ConfigMap<in AbstractAsset> {
    // This works like getAssetMap but stays untyped, so addAsset can mix asset classes in one
    // call.
    return assetMaps[type] ?: (ConfigMap(type) as ConfigMap<in AbstractAsset>).also { assetMaps.put(type, it) }
  }

  /**
   * Adds [AbstractAsset]s to the list of available assets.
   */
  fun addAsset(vararg settings: AbstractAsset) {
    addAsset(false, *settings)
  }

  /**
   * Adds [AbstractAsset]s to the list of available assets.
   * If [forceToBeAdded] is set, assets with the same ID are replaced.
   */
  fun addAsset(forceToBeAdded: Boolean, vararg settings: AbstractAsset) {
    var listSettings: ConfigMap<in AbstractAsset>? = null

    // The last map is reused while consecutive assets share a config type. A new lookup happens
    // only when the type changes, so grouping assets by type avoids repeated lookups.
    settings.forEach { filter ->
      val type = filter.configType
      if (listSettings == null || type != listSettings?.getConfigType()) {
        listSettings = internalGetAssetMap(type)
      }

      if (forceToBeAdded) {
        // With force, an asset whose ID already exists replaces the old one. Without it, add is
        // used and duplicates are left to ConfigMap.
        listSettings?.addOrReplace(filter)
      } else {
        listSettings?.add(filter)
      }
    }
  }

  /**
   * Adds a new [AssetResolver] to the config
   */
  fun registerResolver(assetResolver: AssetResolver<*>) {
    // A resolver with the same resolverId replaces the one registered earlier.
    resolver[assetResolver.resolverId] = assetResolver
  }

  /**
   * Returns if exists [AssetResolver] to the config
   */
  fun getResolver(placeHolderIdentifier: String, valueMap: Map<String, String>): AssetResolver<*>? {
    // Each call returns a new resolver built from valueMap, not the registered instance. An
    // unknown identifier gives null.
    return resolver[placeHolderIdentifier]?.createNewResolver(valueMap)
  }

  /**
   * Returns the [AbstractAsset] stored in the config identified by its ID.
   *
   * @return the [AbstractAsset] with the given id
   */
  fun <T : AbstractAsset> requireAssetById(type: Class<T>, id: String): T {
    // Throws when getAssetById gives null, whether the type has no map or the ID is missing.
    return getAssetById<T>(type, id)
      ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\"")
  }

  /**
   * Returns the [AbstractAsset] stored in the config identified by its ID.
   *
   * @return the [AbstractAsset] with the given id
   */
  fun <T : AbstractAsset> getAssetById(type: KClass<T>, id: String?): T? {
    return getAssetById<T>(type.java, id)
  }

  /**
   * Returns the [AbstractAsset] stored in the config identified by its ID.
   *
   * @return the [AbstractAsset] with the given id
   */
  fun <T : AbstractAsset> getAssetById(type: Class<T>, id: String?): T? {
    // Unlike getAssetMap, this lookup never creates a map, so an unregistered type gives null.
    val map: ConfigMap<T>? = assetMaps[type] as ConfigMap<T>?
    return map?.get(id)
  }

  companion object {
    /**
     * The createor is a default implementation of the Androids Creator. see [Parcelable.Creator]
     */
    @JvmField
    val CREATOR: Parcelable.Creator<AssetConfig> = object : Parcelable.Creator<AssetConfig> {
      override fun createFromParcel(source: Parcel): AssetConfig = AssetConfig(source)
      override fun newArray(size: Int): Array<AssetConfig?> = arrayOfNulls(size)
    }
  }

  /**
   * These report no changes and no non-default values, whatever assets have been added.
   */
  override fun hasChanges(): Boolean = false
  override fun hasNonDefaults(): Boolean = false

  override fun describeContents(): Int {
    return 0
  }
}
