/*
 * Adapts a Kotlin no-argument function to a Runnable so it can be passed to runWithGlContext on
 * GlObject's companion.
 */
package ly.img.android.pesdk.backend.model.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ly.img.android.opengl.canvas.GlObject;

public final class EditorSaveStateKt {
  static final void runWithGlContext(GlObject.Companion $receiver, Function0<Unit> runnable) {
    $receiver.runWithGlContext(new Runnable() {
      @Override
      public final void run() {
        // The Unit result of invoke is dropped, since Runnable.run returns nothing.
        runnable.invoke();
      }
    });
  }
}
