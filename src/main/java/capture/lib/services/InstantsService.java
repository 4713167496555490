/*
 * Loads an "instant" into app state in two asynchronous steps: retrieveInstant fetches its
 * description from the account API on the thread pool, then loadInstant resolves the listed photo
 * UUIDs to local file objects inside an object-store transaction. fetchAndLoadIntoState chains the
 * two and dispatches InstantsAction.SetContent keyed by the URL string. A failed fetch still
 * dispatches content with empty strings and collections, so the URL's state entry is set either
 * way. seenInstant separately reports a viewed-memory event for one local file.
 */
package capture.lib.services;

import capture.lib.actions.InstantsAction;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.InstantsObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.StateStore;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;

public class InstantsService {
  private final StateStore stateStore;
  private final ObjectStore objectStore;
  private final ApiClientFactory apiClientFactory;
  private final Executor threadPoolExecutor;

  public InstantsService(StateStore stateStore,
                         ObjectStore objectStore,
                         ApiClientFactory apiClientFactory,
                         Executor threadPoolExecutor) {
    this.stateStore = stateStore;
    this.objectStore = objectStore;
    this.apiClientFactory = apiClientFactory;
    this.threadPoolExecutor = threadPoolExecutor;
  }

  private AsyncResult retrieveInstant(final URL url) {
    return AsyncResult.onExecutor(threadPoolExecutor,
        () -> apiClientFactory.createAccountApiClient().getInstants(url));
  }

  /**
   * Builds a sparse array with dense keys 0..n-1 over the photos that are kept. UUIDs with no
   * local object, objects pending deletion and videos are skipped, so for [A, B, C] with B a video
   * the result is {0: A, 1: C}. Any object found by remote id is cast to FileObject.
   */
  private AsyncResult loadInstant(ImmutableList<UUID> photos) {
    return objectStore.runTransactionOnExecutor(() -> {
      SparseArray.Builder<StoredObject> photosBuilder = SparseArray.builder();
      int i = 0;
      for (UUID remoteId : photos) {
        StoredObject object = objectStore.getObjectByRemoteId(remoteId);
        if (object != null && !object.isPendingDeletion() && !((FileObject) object).isVideo()) {
          photosBuilder.put(i, (FileObject) object);
          i++;
        }
      }
      return photosBuilder.build();
    }, "Get instant photos by remote UUID's");
  }

  public void fetchAndLoadIntoState(final URL url) {
    retrieveInstant(url).setCallback((R, e) -> {
      InstantsObject instant = (InstantsObject) R;
      if (e != null) {
        Logger.exception(e, "Failed to retrieve instant!");
        // Store empty content for this URL.
        stateStore.dispatch(new InstantsAction.SetContent(url.toString(), "", "",
                new SparseArray<>(), ImmutableList.of(), ImmutableMap.of()));
        return;
      }
      // The second step starts only after the instant is retrieved. A photo-load error is logged,
      // but content is still dispatched with the instant's title, subtitle, seen photos and
      // details.
      loadInstant(instant.photos).setCallback((photos, error) -> {
        SparseArray<FileObject> array = (SparseArray<FileObject>) photos;
        if (error != null) {
          Logger.exception(error, "Failed to load instant photos!");
        }
        stateStore.dispatch(new InstantsAction.SetContent(url.toString(),
            instant.title, instant.subtitle, array, instant.seenPhotos, instant.photosDetail));
        return;
      });
    });
  }

  /**
   * The API client is created on the calling thread; the file lookup and the post run later on the
   * pool.
   */
  public AsyncResult seenInstant(long localId) {
    ApiClient apiClient = apiClientFactory.createAccountApiClient();
    return
        objectStore.getObjectAsync(localId).then((object) -> {
          FileObject file = (FileObject) object;
          // The payload is a one-element list holding the file's remote UUID and a memory_year
          // that TimeUtil.yearsAgo computes from the creation time.
          ArrayList events = new ArrayList() {{
            add(new HashMap() {{
              put("uuid", file.getRemoteId().toString());
              put("memory_year", TimeUtil.yearsAgo(file.creationTime));
            }});
          }};
          try {
            apiClient.postClientEvents("viewed_memory_image", events);
          } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
              Logger.error("network error posting client-events: " + e.getMessage());
            } else {
              Logger.exception(e, "error posting client-events");
            }
          }
          return null;
        }, threadPoolExecutor);
  }
}
