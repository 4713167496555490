/*
 * A ContentObserver that reacts to media changes. On each change it dispatches PhotoLibraryChanged
 * to the state store and starts an asset load.
 */
package capture.app.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import capture.lib.AssetLoader;
import capture.lib.actions.SyncActions;
import capture.lib.logger.Logger;
import capture.lib.state.StateStore;
import capture.lib.util.async.CancellationToken;

public class CaptureContentObserver extends ContentObserver {
    private final AssetLoader assetLoader;
    private final StateStore stateStore;

    public CaptureContentObserver(Handler handler, AssetLoader assetLoader, StateStore stateStore) {
        super(handler);
        this.assetLoader = assetLoader;
        this.stateStore = stateStore;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The state store is told of the change before the load starts. The load gets a fresh
        // token that is not cancelled here, and its failures are only logged.
        stateStore.dispatch(new SyncActions.PhotoLibraryChanged());
        assetLoader.loadAssets(1, new CancellationToken()).logException("Error during incremental scan on content change");
    }

    /**
     * This overload logs the URI and defers to the superclass, which on Android calls
     * onChange(selfChange), so the handling above still runs.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.info("Media has changed " + uri);
        super.onChange(selfChange, uri);
    }
}
