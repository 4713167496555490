package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * Builder for launching the video editor; every start overload wraps its host in a ResultDelegator
 * so Activity, framework Fragment and AndroidX Fragment hosts share one start path.
 */
open class VideoEditorBuilder : ImgLyIntent {

    constructor(intent: Intent) : super(intent)

    /**
     * JvmOverloads lets Java callers omit the class, which then defaults to VideoEditorActivity
     * through activityClass.
     */
    @JvmOverloads
    constructor(
        activity: Activity,
        activityClazz: Class<out Activity> = activityClass
    ) : super(activity, activityClazz)

    /**
     * Starts the Intent with the configured extras and delivers the editor result as a broadcast.
     *
     * @param context that shall getting the started
     * @param broadcastName the broadcast action that is fired if the editor is finished
     */
    fun startActivityForBroadcast(context: Activity, broadcastName: String) {
        // The broadcast name is used as the action fired when the editor finishes, so receivers
        // must register for the same string.
        startActivityForBroadcast(
            ImgLyIntent.ResultDelegator(context),
            broadcastName
        )
    }

    /**
     * Starts the Intent with the configured extras and delivers the editor result as a broadcast.
     *
     * @param context that shall getting the started
     * @param resultId the broadcast action that is fired if the editor is finished
     */
    fun startActivityForBroadcast(context: Fragment, resultId: String) {
        startActivityForBroadcast(
            ImgLyIntent.ResultDelegator(context),
            resultId
        )
    }

    /**
     * Starts the Intent with the configured extras and delivers the editor result as a broadcast.
     *
     * @param context that shall getting the started
     * @param resultId the broadcast action that is fired if the editor is finished
     */
    fun startActivityForBroadcast(context: androidx.fragment.app.Fragment, resultId: String) {
        startActivityForBroadcast(
            ImgLyIntent.ResultDelegator(context),
            resultId
        )
    }

    /**
     * Starts the Intent with the configured extras and the given `requestCode`.
     */
    override fun startActivityForResult(context: Activity, requestCode: Int) {
        startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode)
    }

    /**
     * Starts the Intent with the configured extras and the given `requestCode`.
     */
    override fun startActivityForResult(context: Fragment, requestCode: Int) {
        startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode)
    }

    /**
     * Starts the Intent with the configured extras and the given `requestCode`.
     */
    fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int) {
        startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode)
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep the VideoEditorBuilder type
     * instead of the base intent type.
     */
    public override fun setSettingsList(settingsList: SettingsList): VideoEditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }

    /**
     * Typed overload for video settings; it stores through the same base call and returns this for
     * chaining.
     */
    fun setSettingsList(settingsList: VideoEditorSettingsList): VideoEditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }

    companion object {
        @JvmField
        val activityClass: Class<out Activity> = VideoEditorActivity::class.java
    }

}
