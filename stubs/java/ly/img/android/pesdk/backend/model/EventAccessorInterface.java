// Stand-in for the editor SDK's missing part (backend.model.EventAccessorInterface): what each generated
// $X_EventAccessor implements. The StateHandler finds the accessor of a registered listener's class in
// ly.img.android.sdk.IMGLYEventAccessors and runs its calls when an event is dispatched.
package ly.img.android.pesdk.backend.model;

import java.util.Map;

public interface EventAccessorInterface {
  /** Handlers run on the dispatching thread, by event name. */
  Map<String, Call> getSynchronyCalls();

  /** Handlers run on the main thread, by event name. */
  Map<String, Call> getMainThreadCalls();

  /** Handlers run on the worker thread, by event name. */
  Map<String, Call> getWorkerThreadCalls();

  /** Run once when a listener registers: replays the events that already happened. */
  Call getInitCall();

  /** One handler call: the session's event set, the listener, and whether it runs synchronously. */
  interface Call<T> {
    void call(EventSetInterface eventSet, T object, boolean synchron);
  }
}
