// Stand-in for the editor SDK's missing part (backend.operator.rox.saver.ImgLyNativeLibrary): loads the
// native JPEG encoder of RoxSaverJPEG. No native library is part of this build: nothing is loaded, and
// the saver's native functions are not available.
package ly.img.android.pesdk.backend.operator.rox.saver

object ImgLyNativeLibrary {
  @JvmStatic
  fun loadNDKImageLib() {}
}
