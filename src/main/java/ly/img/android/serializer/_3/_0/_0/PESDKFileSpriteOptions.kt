/*
 * Keeps the sprites of a sprite operation in a private list: the sprites property returns a new
 * array copy on each read and replaces the list's contents on each write, and addSprite appends to
 * that same list. Equality compares contents in order, and the list's hash follows the same
 * order-sensitive rule.
 */
package ly.img.android.serializer._3._0._0

import java.util.ArrayList

import ly.img.android.serializer._3.type.Required

@Suppress("RedundantSetter")
class PESDKFileSpriteOptions : PESDKFileOperation.Options {
  private val spriteListDummy: ArrayList<PESDKFileSprite> = arrayListOf()

  @Required
  var sprites: Array<PESDKFileSprite>
    get() = spriteListDummy.toTypedArray()
    set(value) {
      spriteListDummy.clear()
      for (sprite in value) {
        spriteListDummy.add(sprite)
      }
    }

  /**
   * This method is used to add a single [PESDKFileSprite] to the list.
   *
   * @return The current object.
   */
  fun addSprite(sprite: PESDKFileSprite?): PESDKFileSpriteOptions {
    // Null is ignored, and this is returned either way so calls can be chained.
    if (sprite != null) {
      spriteListDummy.add(sprite)
    }
    return this
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileSpriteOptions
    if (!sprites.contentEquals(other.sprites)) return false

    return true
  }

  override fun hashCode(): Int {
    return spriteListDummy.hashCode()
  }

  override fun toString(): String = "PESDKFileSpriteOptions(sprites=${sprites.contentToString()})"
}
