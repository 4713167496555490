// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileSprite): a sprite of the sprite operation; its type names its kind.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper

abstract class PESDKFileSprite {
  abstract var type: String

  companion object {
    private val kinds = mapOf(
      "sticker" to PESDKFileStickerSprite::class.java,
      "textdesign" to PESDKFileTextDesignSprite::class.java,
      "text" to PESDKFileTextSprite::class.java,
      "brush" to PESDKFileBrushSprite::class.java,
      "frame" to PESDKFileFrameSprite::class.java,
      "overlay" to PESDKFileOverlaySprite::class.java,
    )

    /** Reads a sprite of the kind its "type" names; an unknown kind is an error. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun fromValue(value: Map<*, *>): PESDKFileSprite {
      val kind = kinds[value["type"]] ?: throw IllegalArgumentException("Unknown sprite type ${value["type"]}")
      return FileMapper.getReader(kind).readObjectMap(value as Map<String, Any?>)
    }
  }
}
