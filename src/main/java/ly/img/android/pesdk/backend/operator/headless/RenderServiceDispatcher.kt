/*
 * Looks up an optional render service class by reflection and, when it is present, starts it as a
 * foreground service with the state handler id and the broadcast settings as intent extras.
 * Callers can check isAvailable or call errorIfUnavailable first, because startExport does nothing
 * when the class is missing. The receiver helper finds the permission a registered broadcast
 * receiver declares, so it can be passed on as the broadcast permission.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {
    @JvmField
    val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"
    @JvmField
    val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"
    @JvmField
    val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"

    // The render service is optional and only present if headless rendering is included
    private val renderServiceClass: Class<*>? = try {
        Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
    } catch (e: ClassNotFoundException) {
        null
    }

    /**
     * Computed once when the object is initialised, after the lookup above, so availability cannot
     * change later in the process.
     */
    val isAvailable = renderServiceClass != null

    @JvmStatic
    fun startExport(context: Context, stateHandler: StateHandler, broadcastAction: String?, broadcastPermission: String?) {
        if (isAvailable) {
            val intent = Intent(context, renderServiceClass)

            intent.putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
            intent.putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
            intent.putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission)

            ContextCompat.startForegroundService(context, intent)
        }
    }

    @JvmStatic
    fun errorIfUnavailable() {
        if (!isAvailable) {
            throw NoClassDefFoundError("Please enable headless rendering in your configuration.")
        }
    }

    @JvmStatic
    fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
        val packageManager = context.packageManager
        val broadcastReceiverIntent = Intent()
        broadcastReceiverIntent.action = name

        val intentFilters =
                packageManager.queryBroadcastReceivers(broadcastReceiverIntent, 0)
        // Only the first matching receiver counts; with no match, or a receiver that declares no
        // permission, the result is null.
        if (intentFilters.size > 0)
            return intentFilters[0].activityInfo.permission

        return null
    }
}
