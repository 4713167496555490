package ly.img.android.serializer._3._0._0

import java.util.Arrays
import kotlin.reflect.KClass
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.Required

/**
 * This is the root-node for the document.
 */

class PESDKFile {
  /**
   * The required version attribute indicates the descriptor version.
   */
  lateinit var version: IMGLYJsonSemVersion

  var meta: PESDKFileMeta? = null

  /** Describes the image. */
  @Required
  var image: PESDKFileImage? = null

  /** A list of custom assets that were provided. */
  var assetLibrary: PESDKFileAssetLibrary? = null
  /**
   * Entries may be null; the lookups and equals skip or compare them by position.
   */
  lateinit var operations: Array<PESDKFileOperation?>

  /**
   * Returns the operation instance of the given subclass or null
   *
   * @param operationClass the subclass which should searched for
   * @return the instance or null
   */
  fun <T> getOperation(operationClass: Class<T>): T? {
    // Returns the first operation that is an instance of the class or a subclass of it; null if
    // none matches.
    return operations.firstOrNull { it != null && operationClass.isAssignableFrom(it.javaClass) } as? T
  }

  /**
   * Returns the operation instance of the given subclass or null
   *
   * @param operationClass the subclass which should searched for
   * @return the instance or null
   */
  inline fun <T : Any> getOperation(operationClass: KClass<*>): T? {
    return operations.firstOrNull { it != null && operationClass.java.isAssignableFrom(it.javaClass) } as? T
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    // Only an exact class match counts as equal, so a subclass instance is never equal to this.
    if (other?.javaClass != PESDKFile::class.java) {
      return false
    }
    other as PESDKFile
    if (version != other.version) {
      return false
    }
    if (meta != other.meta) {
      return false
    }
    if (image != other.image) {
      return false
    }
    if (assetLibrary != other.assetLibrary) {
      return false
    }
    // Operations are compared element by element and in order, not by array identity.
    if (!Arrays.equals(operations, other.operations)) {
      return false
    }
    return true
  }

  /**
   * Must stay consistent with equals; the operations array is hashed by its contents.
   */
  override fun hashCode(): Int {
    var result = version.hashCode()
    result = 31 * result + (meta?.hashCode() ?: 0)
    result = 31 * result + (image?.hashCode() ?: 0)
    result = 31 * result + (assetLibrary?.hashCode() ?: 0)
    result = 31 * result + Arrays.hashCode(operations)
    return result
  }
  override fun  toString(): String {
    val operations = Arrays.toString(operations)
    return "PESDKFile(version=$version, meta=$meta, image=$image, assetLibrary=$assetLibrary, operations=$operations)"
  }
}
