/*
 * Fetches a collection from the account API on the thread pool, matches its photo UUIDs against
 * the local object store, and puts the result into the state store as a
 * CollectionAction.SetContent. fetchAndLoadIntoState chains retrieveCollection and then
 * loadCollectionPhotosWithHighlight through callbacks, so the dispatch happens asynchronously
 * after both steps finish. If the fetch fails, placeholder content is still dispatched for the
 * URL, so state for that URL is set either way. seenCollection is separate: it posts one
 * "viewed_collection_image" client event for a single file object.
 */
package capture.lib.services;

import capture.lib.actions.CollectionAction;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.CollectionObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.StateStore;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.Pair;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class CollectionService {
  private final StateStore stateStore;
  private final ObjectStore objectStore;
  private final ApiClientFactory apiClientFactory;
  private final Executor threadPoolExecutor;

  public CollectionService(StateStore stateStore, ObjectStore objectStore,
                           ApiClientFactory apiClientFactory, Executor threadPoolExecutor) {
    this.stateStore = stateStore;
    this.objectStore = objectStore;
    this.apiClientFactory = apiClientFactory;
    this.threadPoolExecutor = threadPoolExecutor;
  }

  /**
   * Runs getCollection off the caller's thread, creating a new account API client on each call;
   * the caller casts the result to a CollectionObject.
   */
  private AsyncResult retrieveCollection(URL urlObj) {
    return AsyncResult.onExecutor(this.threadPoolExecutor, () -> {
      return this.apiClientFactory.createAccountApiClient().getCollection(urlObj);
    });
  }

  // Loads the non-video photos of a collection and the highlights that are among them.
  private AsyncResult loadCollectionPhotosWithHighlight(final ImmutableList<UUID> photoUuids, final ImmutableList<UUID> highlightUuids) {
    // All lookups run in one object store transaction, so they read the store in a single
    // consistent pass.
    return this.objectStore.runTransactionOnExecutor(() -> {
      List<FileObject> photos = new ArrayList<>();
      Map<UUID, FileObject> photosMap = new HashMap<>();
      for (UUID photoUuid : photoUuids) {
        StoredObject obj = objectStore.getObjectByRemoteId(photoUuid);
        // UUIDs with no local object, or whose object is pending deletion, are dropped without
        // logging.
        if (obj != null && !obj.isPendingDeletion()) {
          // Assumes every object found by remote id here is a FileObject.
          FileObject photo = (FileObject) obj;
          if (!photo.isVideo()) {
            photos.add(photo);
            photosMap.put(photoUuid, photo);
          }
        }
      }

      List<FileObject> highlights = new ArrayList<>();
      // Highlights keep the order of highlightUuids but include only those that passed the photo
      // filter. For example, photos [A, B(video), C] with highlights [B, C, D] give photos [A, C]
      // and highlights [C].
      for (UUID highlightUuid : highlightUuids) {
        FileObject photo = photosMap.get(highlightUuid);
        if (photo != null) {
          highlights.add(photo);
        }
      }

      // The pair holds the photos first and the highlights second, matching how
      // fetchAndLoadIntoState reads it.
      return new Pair<>(photos, highlights);
    }, "Get collection photos by remote UUID's");
  }

  public void fetchAndLoadIntoState(final URL urlObj) {
    this.retrieveCollection(urlObj).setCallback((value, err) -> {
      if (err != null) {
        Logger.exception(err, "Failed to retrieve collection!");
        // The placeholder is keyed by the URL string and carries empty text fields, index 0, fixed
        // colour values, empty lists and a null uuid.
        this.stateStore.dispatch(new CollectionAction.SetContent(urlObj.toString(), "", "", "", "",
            "", 0, 16777215, 9046795, "",
            new ArrayList<>(), ImmutableList.of(), ImmutableList.of(), ImmutableMap.of(), null));
      } else {
        final CollectionObject collection = (CollectionObject) value;
        this.loadCollectionPhotosWithHighlight(collection.photos, collection.highlights).setCallback((photosValue, e) -> {
          // The cast runs before the error check, so photosValue may be null here; the null checks
          // in the dispatch below cover that case.
          final Pair<List<FileObject>, List<FileObject>> collectionPhotos = (Pair<List<FileObject>, List<FileObject>>) photosValue;
          // A failed photo lookup is only logged, and the collection metadata is still dispatched
          // with empty photo lists.
          if (e != null) {
            Logger.exception(e, "Failed to load collection photos!");
          }
          this.stateStore.dispatch(new CollectionAction.SetContent(urlObj.toString(),
              collection.title, collection.subtitle, collection.updateCardTitle,
              collection.updateCardBody, collection.collectionType, collection.initIdx,
              collection.themeColor, collection.coverColor, collection.emoji,
              collectionPhotos != null ? collectionPhotos.first : new ArrayList<>(),
              collection.seenPhotos,
              collectionPhotos != null ? collectionPhotos.second : ImmutableList.of(),
              collection.photosDetail, collection.uuid));
        });
      }
    });
  }

  /**
   * The returned AsyncResult completes with null once the post has been attempted, because post
   * failures are caught and logged inside the step.
   */
  public AsyncResult seenCollection(long fileObjectId, String privateCollectionType, UUID remoteCollectionUuid) {
    // The client is created on the caller's thread, before the file object lookup starts.
    final ApiClient apiClient = this.apiClientFactory.createAccountApiClient();
    return this.objectStore.getObjectAsync(fileObjectId)
        .then(storedObj -> {
          final FileObject fileObject = (FileObject) storedObj;
          ArrayList<HashMap<String, Object>> eventParamsArray = new ArrayList<HashMap<String, Object>>() {{
            add(new HashMap<String, Object>() {{
              put("uuid", fileObject.getRemoteId().toString());
              put("collection_uuid", remoteCollectionUuid.toString());
              // collection_type is sent only when it is non-null and non-empty.
              if (!Strings.isNullOrEmpty(privateCollectionType)) {
                put("collection_type", privateCollectionType);
              }
            }});
          }};
          try {
            apiClient.postClientEvents("viewed_collection_image", eventParamsArray);
          } catch (Exception connError) {
            // Intermittent network failures are logged as a plain message without a stack trace,
            // while other failures are logged as exceptions.
            if (ExceptionUtil.isIntermittentNetworkFailure(connError)) {
              Logger.error("network error posting client-events: " + connError.getMessage());
            } else {
              Logger.exception(connError, "error posting client-events");
            }
          }
          return null;
        }, this.threadPoolExecutor);
  }
}
