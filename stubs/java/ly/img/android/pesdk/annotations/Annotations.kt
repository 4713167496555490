// Stand-in for the editor SDK's missing part (annotations read by its code generator, which is missing too).
package ly.img.android.pesdk.annotations

/** Marks an object holding the event names of a state class. */
@Retention(AnnotationRetention.SOURCE)
annotation class ImglyEvents


/** Marks a method called when one of the named events is dispatched. */
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String, val triggerDelay: Int = 0, val doInitCall: Boolean = true, val ignoreReverts: Boolean = false)

/** Marks a state class whose events are generated. */
@Retention(AnnotationRetention.SOURCE)
annotation class StateEvents

