// Stand-in for the editor SDK's missing part (backend.model.EventSetInterface): the session side that the
// generated event accessors call (the StateHandler implements it).
package ly.img.android.pesdk.backend.model;

import ly.img.android.pesdk.backend.model.state.manager.StateObservable;

public interface EventSetInterface {
  /** Whether the event was dispatched in this session, so that a new listener replays it. */
  boolean hasInitCall(String event);

  /** The session's state model of the class. */
  <T extends StateObservable<?>> T getStateModel(Class<T> clazz);

  /** Calls the callback on the main thread after the delay; a call pending for the same object and callback is replaced. */
  void setTimeOut(int delayInMilliseconds, Object object, TimeOutCallback callback);

  /** A delayed handler call. */
  interface TimeOutCallback<T> {
    void onTimeOut(EventSetInterface eventSet, T object);
  }
}
