package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import androidx.annotation.IntDef
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.IntentHelper
import kotlin.reflect.KProperty

/**
 * Helper class to get all information from an EditorSDK intent returned by an editor operation.
 */
class EditorSDKResult internal constructor(var intent: Intent) {

    /**
     * Check if the new resulting image is different to source.
     */
    val resultIsDifferentThanSource: Boolean by lazy { resultUri != sourceUri }

    /**
     * Check if the new resulting image is different to source.
     */
    @Deprecated(
            message = "please use the resultIsDifferentThanSource instead.",
            replaceWith = ReplaceWith("resultIsDifferentThanSource"))
    val resultIsDifferentThenSource: Boolean
        get() = resultIsDifferentThanSource

    /**
     * The Restored SettingsList returned from the editor.
     */
    val settingsList: SettingsList by lazy { settingsListField }

    /**
     * Only intents marked as EditorSDK results can be read.
     *
     * @throws NotAnImglyResultException
     */
    init {
        // Reading stops here unless the intent carries the marker extra set to true, so an intent
        // without it, or with it set to false, never yields an instance.
        if (!intent.getBooleanExtra(IS_IMGLY_RESULT_EXTRA, false))
            throw NotAnImglyResultException()
    }

    /**
     * The getter uses `!!` and throws if the builder never called setProduct. The same holds for
     * the width, height and settings-list getters.
     */
    var product: IMGLYProduct
        internal set(product) = IntentHelper.write(intent, Extra.PRODUCT.id, IMGLYProduct::class, product)
        get() = IntentHelper.read(intent, Extra.PRODUCT.id, IMGLYProduct::class)!!

    var sourceUri: Uri?
        internal set(uri) = IntentHelper.write(intent, Extra.SOURCE_URI.id, Uri::class, uri)
        get() = IntentHelper.read(intent, Extra.SOURCE_URI.id, Uri::class)

    /**
     * The Uri of the resulting image.
     */
    var resultUri: Uri?
        internal set(uri) = IntentHelper.write(intent, Extra.RESULT_URI.id, Uri::class, uri)
        get() = IntentHelper.read(intent, Extra.RESULT_URI.id, Uri::class)

    /**
     * The status of the processed image.
     *
     * e.g. If the resultStatus is [Status.CANCELED]
     * you have to handle the cancel status.
     */
    var resultStatus: Status
        internal set(status) = IntentHelper.write(intent, Extra.RESULT_STATUS.id, Status::class, status)
        get() = IntentHelper.read(intent, Extra.RESULT_STATUS.id, Status::class)!!


    var resultWidth: Int
        internal set(width) = IntentHelper.write(intent, Extra.RESULT_WIDTH.id, Int::class, width)
        get() = IntentHelper.read(intent, Extra.RESULT_WIDTH.id, Int::class)!!

    /**
     * The height of the resulting image if it was exported.
     */
    var resultHeight: Int
        internal set(height) = IntentHelper.write(intent, Extra.RESULT_HEIGHT.id, Int::class, height)
        get() = IntentHelper.read(intent, Extra.RESULT_HEIGHT.id, Int::class)!!


    /**
     * This field is private so that it can only be written through the Builder. Readers use the
     * lazy settingsList, which caches the first value it reads.
     */
    private var settingsListField: SettingsList
        set(list) = IntentHelper.write(intent, Extra.SETTINGS_LIST.id, SettingsList::class, list)
        get() = IntentHelper.read(intent, Extra.SETTINGS_LIST.id, SettingsList::class)!!

    /**
     * Status can be used to determine if the processing stopped or was cancel
     */
    enum class Status {
        CANCELED,
        CANCELED_BY_SYSTEM,
        DONE_WITHOUT_EXPORT,
        EXPORT_STARTED,
        EXPORT_DONE
    }

    /**
     * Is thrown when the EditorSDKResult tries to restore an invalid intent.
     */
    class NotAnImglyResultException : RuntimeException("This intent is not an EditorSDKResult.")

    /**
     * Class to get all required information to get a result for an EditorSDK operation.
     */
    class Builder @JvmOverloads internal constructor(val status: Status, intent: Intent = Intent()) {
        var intent = intent
        /**
         * Setting the marker extra before the wrapper is built makes the init check pass for a
         * fresh intent. That wrapper shares this intent object, so every setter below writes into
         * it.
         */
        val result: EditorSDKResult = EditorSDKResult(intent.apply { putExtra(IS_IMGLY_RESULT_EXTRA, true) }).apply {
            // The status is written at once because the resultStatus getter asserts a non-null
            // value.
            resultStatus = status
        }

        fun changeStatus(status: Status) {
            result.resultStatus = status
        }

        fun setProduct(value: IMGLYProduct) {
            result.product = value
        }

        /**
         * A null Uri is skipped, so any earlier value in the intent stays as it was.
         */
        fun setSourceUri(uri: Uri?) {
            if (uri != null) result.sourceUri = uri
        }

        fun setResultUri(uri: Uri?) {
            if (uri != null)
                result.resultUri = uri
        }

        fun setSettingsList(value: SettingsList) {
            result.settingsListField = value
        }

        fun setResultDimensions(width: Int, height: Int) {
            result.resultWidth = width
            result.resultHeight = height
        }

    }

    companion object {
        // Inverted bit masks; combine them with `and`.
        const val UPDATE_SOURCE = -2
        const val UPDATE_RESULT = -3
        const val IS_IMGLY_RESULT_EXTRA = "IS_IMGLY_RESULT"
    }

    /**
     * Let all Gallery Applications know which Images had been changed to get it notified.
     *
     * @param flags the enum of images to notify [UPDATE_RESULT] or [UPDATE_SOURCE]
     * Both options can be combined
     */
    fun notifyGallery(@ToUpdate flags: Int) {
        // The constants are inverted masks: UPDATE_SOURCE is -2 (~1) and UPDATE_RESULT is -3 (~2).
        // Inverting the flags gives back bit 1 for the source and bit 2 for the result. For
        // example, UPDATE_SOURCE and UPDATE_RESULT is -4, which inverts to 3, so both images are
        // notified.
        val not = flags.inv()
        // Kotlin's infix `and` binds more loosely than `!=`. This line therefore parses as `not
        // and (UPDATE_SOURCE.inv() != 0)`, which does not compile, so a maintainer may need to add
        // brackets.
        if (not and UPDATE_SOURCE.inv() != 0)
            notifyUrlToGallery(sourceUri)
        if (not and UPDATE_RESULT.inv() != 0)
            notifyUrlToGallery(resultUri)
    }

    private fun notifyUrlToGallery(uri: Uri?) {
        // A null Uri sends no broadcast. A Uri that is not null goes to the media scanner through
        // the application context.
        uri?.let { IMGLY.appContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, it)) }
    }

    internal object LegacySupport {
        const val SETTINGS_LIST = "SETTINGS_LIST"
        const val SOURCE_IMAGE_URI = "SOURCE_URI"
        const val RESULT_IMAGE_URI = "RESULT_URI"
    }

    /**
     * Each id defaults to the enum name, so the extra keys match the constant names. SOURCE_URI,
     * RESULT_URI and SETTINGS_LIST are the same strings as in LegacySupport.
     */
    private enum class Extra(id: String? = null) {
        RESULT_STATUS,
        SETTINGS_LIST,
        SOURCE_URI,
        RESULT_URI,
        PRODUCT,
        RESULT_WIDTH,
        RESULT_HEIGHT;

        var id: String = id ?: name

        inline operator fun <reified T : Any> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T = IntentHelper.read(thisRef.intent, id, T::class) as T
        inline operator fun <reified T : Any> setValue(thisRef: EditorSDKResult, property: KProperty<*>, t: T) = IntentHelper.write(thisRef.intent, id, T::class, t)
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(UPDATE_SOURCE, UPDATE_RESULT)
    private annotation class ToUpdate

}
