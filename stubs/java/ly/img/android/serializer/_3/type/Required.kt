// Stand-in for the editor SDK's missing part (serializer._3.type.Required): marks a serialized value
// that is written even when it equals the default.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
