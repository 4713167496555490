/*
 * Runs a chain of GL operations over a texture, each taking the previous one's output, and returns
 * the last result. Operations are built by reflection from class names or classes, then bound to
 * the shared state handler, sized to the stage, registered as settings listeners and given this
 * operator as their callback. When an operation flags itself dirty, the operator passes this on to
 * its own callback so the owner can re-render. release frees GL resources and unregisters
 * listeners; the Class-based setter calls it before it builds a new chain.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.util.Log
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.CallSet

class GlOperator(val stateHandler: StateHandler, val stageWidth: Int, val stageHeight: Int) : GlOperation.Callback {

    interface Callback {

        fun onResultDirty()

    }

    /**
     * Reached only through onDirtyFlag; while it is null, dirty flags from operations are dropped.
     */
    var callback: Callback? = null

    private val operations: CallSet<GlOperation> = object : CallSet<GlOperation>() {}

    /**
     * Releases all operations and unregisters them from the state handler
     */
    fun release() {
        for (glOperation in operations) {
            glOperation.releaseGlContext()
            stateHandler.unregisterSettingsEventListener(glOperation)
        }
        operations.clear()
    }

    /**
     * Render a image
     *
     * @param stageTexture The texture that gets processed
     * @return the processed image
     */
    fun render(stageTexture: GlTexture?, isPreview: Boolean): GlTexture? {
        // With no operations, the input texture is returned unchanged, even if it is null.
        var nextStageTexture = stageTexture
        for (glOperation in operations) {
            // Screen operations also receive the preview flag; all other operations receive only
            // the texture.
            nextStageTexture = if (glOperation is GlScreenOperation) {
                glOperation.render(nextStageTexture, isPreview)
            } else {
                glOperation.render(nextStageTexture)
            }
        }

        return nextStageTexture
    }

    /**
     * Add the giving operation classes to the queue
     *
     * @param glOperations the qualified class name list
     */
    fun setGlOperation(vararg glOperations: String) {
        var glOperation: GlOperation?
        for (className in glOperations) {
            // Reset for every name so that a failed lookup does not add the previous iteration's
            // operation again.
            glOperation = null
            try {
                val classType = Class.forName(className, true, GlOperation::class.java.classLoader)
                val instance = classType.newInstance()

                // This exception is not one of the caught types, so it escapes to the caller and
                // stops processing of the remaining names.
                if (instance !is GlOperation)
                    throw RuntimeException("GlOperation: \"$className\" do not extend ly.img.android.pesdk.backend.operator.preview" + "")
                glOperation = instance
            } catch (e: ClassNotFoundException) {
                Log.i("PESDK", "Info: \"$className\" not found")
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }

            if (glOperation != null) {
                add(glOperation)
            }
        }
    }

    fun setGlOperation(vararg glOperations: Class<out GlOperation>) {
        // Replaces the whole chain; the previous operations are released and unregistered first.
        release()

        for (operationClass in glOperations) {
            val glOperation: GlOperation
            try {
                glOperation = operationClass.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }

            add(glOperation)
        }
    }

    private fun add(glOperation: GlOperation) {
        glOperation.bindStateHandler(stateHandler)
        glOperation.setSize(stageWidth, stageHeight)
        glOperation.callback = this

        stateHandler.registerSettingsEventListener(glOperation)
        operations.add(glOperation)
    }

    override fun onDirtyFlag(operation: GlOperation) {
        callback?.onResultDirty()
    }

}
