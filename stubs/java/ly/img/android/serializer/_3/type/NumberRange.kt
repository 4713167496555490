// Stand-in for the editor SDK's missing part (serializer._3.type.NumberRange): the range a serialized
// number is read into.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class NumberRange(val from: Double, val to: Double)
