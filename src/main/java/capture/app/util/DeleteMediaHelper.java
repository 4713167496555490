/*
 * Launches system delete-confirmation requests through activity result launchers registered for
 * each caller, and reports the outcome as a boolean. Three stacks run in parallel: index i holds
 * one caller and its single and multi delete launchers, and all changes to them happen under lock.
 * Requests always use the launchers of the most recently registered caller. A request stores its
 * callback in a volatile field that the result lambda reads later, and passes true only for
 * RESULT_OK. The constructor hands this helper to the asset store.
 */
package capture.app.util;

import android.app.Activity;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import capture.app.libimpl.AndroidAssetStore;
import capture.lib.logger.Logger;
import capture.lib.util.async.Function;

import java.util.Stack;

public class DeleteMediaHelper {
    /**
     * Register pushes to all three stacks and unregister removes the same index from all three,
     * keeping them equal in size.
     */
    private final Stack<ActivityResultCaller> callers = new Stack<>();
    private final Object lock = new Object();
    private final Stack<ActivityResultLauncher> requestSingleDelete = new Stack<>();
    private final Stack<ActivityResultLauncher> requestMultiDelete = new Stack<>();

    /**
     * Volatile because result lambdas read these outside the lock; each holds one pending
     * callback, and a newer request of the same kind replaces it.
     */
    private volatile Function singleDeleteCallback;
    private volatile Function multiDeleteCallback;

    public DeleteMediaHelper(AndroidAssetStore assetStore) {
        assetStore.setDeleteMediaHelper(this);
    }

    public void registerFragment(ActivityResultCaller caller) {
        synchronized (lock) {
            // Duplicates are rejected with a warning, so each caller appears at most once.
            if (!callers.contains(caller)) {
                try {
                    // If registration throws, nothing has been pushed and the caller is not added,
                    // so the stacks stay aligned.
                    registerForActivityResult(caller);
                } catch (Exception e) {
                    Logger.exception(e, "Failed to register for activity result");
                    return;
                }
                callers.add(caller);
                Logger.info("Registered " + caller);
            } else {
                Logger.warning("Caller " + caller + " is already registered, skipping");
            }
        }
    }

    public void unregisterFragment(ActivityResultCaller caller) {
        synchronized (lock) {
            // Because duplicates are refused, this finds at most one entry, at any position.
            int i = callers.lastIndexOf(caller);
            if (i != -1) {
                // All stacks should exist in sync with each other, otherwise this is a bug
                // (e.g. register does not correspond to an unregister)
                if (callers.size() != requestSingleDelete.size() || callers.size() != requestMultiDelete.size()) {
                    Logger.error("Stack sizes are out of sync! callers=" + callers.size() +
                            ", singleDelete=" + requestSingleDelete.size() +
                            ", multiDelete=" + requestMultiDelete.size());
                }

                // Remove entry in our stacks, then unregister the launchers
                callers.remove(i);
                // Removing by index, not popping, lets callers unregister in any order, not only
                // the reverse of registration.
                ActivityResultLauncher singleDelete = requestSingleDelete.remove(i);
                ActivityResultLauncher multiDelete = requestMultiDelete.remove(i);
                // If the single launcher's unregister throws, the multi launcher is not
                // unregistered, though both are already off the stacks.
                try {
                    singleDelete.unregister();
                    multiDelete.unregister();
                } catch (Exception e) {
                    Logger.warning("Failed to unregister activity result launchers: " + e.getMessage());
                }

                Logger.info("Unregistered " + caller + " from index " + i);
            } else {
                Logger.warning("Trying to unregister " + caller + " but it was not found in the stack");
            }
        }
    }

    /**
     * AndroidX throws when registerForActivityResult is called on a caller that is already
     * started, so failures here are expected and are rethrown to registerFragment.
     */
    private void registerForActivityResult(ActivityResultCaller caller) {
        // Remember to unregister the rest if any of them fail to register,
        // this will otherwise break the synchronisation of the stacks
        ActivityResultLauncher<IntentSenderRequest> singleDeleteLauncher;
        try {
            singleDeleteLauncher = caller.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), (result) -> {
                Logger.debug("got intent result: " + result.getData());

                // Retrieve the callback (this is set in the requestSingleDelete method)
                Function callback = singleDeleteCallback;
                if (callback == null) {
                    Logger.warning("singleDeleteCallback is null, ignoring result");
                    return;
                }

                // Now perform the callback
                try {
                    // Any result code other than RESULT_OK, including a user cancel, reports
                    // false.
                    callback.call(result.getResultCode() == Activity.RESULT_OK);
                } catch (Exception e) {
                    Logger.exception(e, "failed to perform deletion");
                }
            });
        } catch (Exception e) {
            Logger.exception(e, "Failed to register single delete launcher");
            throw e;
        }

        ActivityResultLauncher<IntentSenderRequest> multiDeleteLauncher;
        try {
            multiDeleteLauncher = caller.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), (result) -> {
                Logger.debug("got intent result: " + result.getData());

                // Retrieve the callback (this is set in the requestMultiDelete method)
                Function callback = multiDeleteCallback;
                if (callback == null) {
                    Logger.warning("multiDeleteCallback is null, ignoring result");
                    return;
                }

                // Now perform the callback
                try {
                    callback.call(result.getResultCode() == Activity.RESULT_OK);
                } catch (Exception e) {
                    Logger.exception(e, "failed to perform deletion");
                }
            });
        } catch (Exception e) {
            // The single launcher already registered is rolled back, so a failed registration
            // leaves neither launcher behind.
            try {
                singleDeleteLauncher.unregister();
            } catch (Exception e2) {
                Logger.warning("Failed to unregister single launcher after multi launcher registration failed");
            }
            throw e;
        }

        // The stacks should only be modified if both are successfully registered
        requestSingleDelete.push(singleDeleteLauncher);
        requestMultiDelete.push(multiDeleteLauncher);
    }

    public void requestSingleDelete(IntentSender intentSender, Function callback) {
        synchronized (lock) {
            // An empty stack means no caller is registered; the callback gets false at once, on
            // the calling thread and while the lock is held.
            if (requestSingleDelete.isEmpty()) {
                Logger.error("requestSingleDelete called but no caller is registered");
                try {
                    callback.call(false);
                } catch (Exception e) {
                    Logger.exception(e, "failed to call callback after no caller registered");
                }
            } else {
                // Set before launching so the result lambda finds it when the confirmation
                // returns.
                singleDeleteCallback = callback;
                // peek takes the most recently registered caller's launcher.
                ActivityResultLauncher topLauncher = requestSingleDelete.peek();
                try {
                    topLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
                } catch (Exception e) {
                    Logger.exception(e, "failed to launch single delete request");
                    // Make sure to call the delete callback if something fails
                    singleDeleteCallback = null;
                    try {
                        callback.call(false);
                    } catch (Exception e2) {
                        Logger.exception(e2, "failed to call callback after launch failure");
                    }
                }
            }
        }
    }

    /**
     * Same flow as requestSingleDelete, using the multi launchers and multiDeleteCallback.
     */
    public void requestMultiDelete(IntentSender intentSender, Function callback) {
        synchronized (lock) {
            if (requestMultiDelete.isEmpty()) {
                Logger.error("requestMultiDelete called but no caller is registered");
                try {
                    callback.call(false);
                } catch (Exception e) {
                    Logger.exception(e, "failed to call callback after no caller registered");
                }
            } else {
                multiDeleteCallback = callback;
                ActivityResultLauncher topLauncher = requestMultiDelete.peek();
                try {
                    topLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
                } catch (Exception e) {
                    Logger.exception(e, "failed to launch multi delete request");
                    // Make sure to call the delete callback if something fails
                    multiDeleteCallback = null;
                    try {
                        callback.call(false);
                    } catch (Exception e2) {
                        Logger.exception(e2, "failed to call callback after launch failure");
                    }
                }
            }
        }
    }
}
