// Stand-in for the editor SDK's missing part (serializer._3.type.WriteAsString): a type or value that is
// serialized as its toString().
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class WriteAsString
