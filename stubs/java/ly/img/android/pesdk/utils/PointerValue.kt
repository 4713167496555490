// Stand-in for the editor SDK's missing part (pesdk.utils.PointerValue): a value a function hands back
// through its parameter.
package ly.img.android.pesdk.utils

class PointerValue<T>(var value: T)
