/*
 * Wraps the account API calls used to move files into the coffer and to link or unlink the coffer
 * account. Every public method returns an AsyncResult, and the network work runs on the injected
 * executor rather than on the caller's thread. Cleanup candidates reach the rest of the app only
 * by dispatching an action into the state store, not through the async value. Link status is
 * recorded through the settings service under a single setting key, as either "established" or
 * "unlinked".
 */
package capture.lib.services;

import capture.lib.actions.CofferMoveActions;
import capture.lib.analytics.BackendAnalytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.util.async.AsyncResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class CofferService {
	private final StateStore stateStore;
	private final ObjectStore objectStore;
	private final Executor threadPoolExecutor;
	private final SettingsService settingsService;
	private final ApiClientFactory apiClientFactory;
	private final BackendAnalytics backendAnalytics;



	public CofferService(StateStore stateStore, ObjectStore objectStore, Executor threadPoolExecutor,
						 SettingsService settingsService, ApiClientFactory apiClientFactory,
						 BackendAnalytics backendAnalytics) {
		this.stateStore = stateStore;
		this.objectStore = objectStore;
		this.threadPoolExecutor = threadPoolExecutor;
		this.settingsService = settingsService;
		this.apiClientFactory = apiClientFactory;
		this.backendAnalytics = backendAnalytics;
	}

	/**
	 * The timeline id and threshold are read from the current state snapshot before any work is
	 * scheduled, so the background task uses the values from call time. With no remote timeline
	 * id, the result completes at once with null and nothing is dispatched.
	 */
	public AsyncResult loadCleanupCandidates() {
		State state = stateStore.getState();

		UUID timelineRemoteId = state.timeline.timelineRemoteId;
		double thresholdDays = state.settings.getVariableAsDouble(20332);

		if (timelineRemoteId == null) {
			return AsyncResult.of(null);
		}
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			List candidates = apiClient.getPhotoCleanupSuggestions(timelineRemoteId,
					thresholdDays);
			// This dispatch is the only way the fetched list reaches the UI, since the async value
			// itself resolves to null.
			stateStore.dispatch(new CofferMoveActions.CandidatesLoaded(candidates));
			return null;
		});
	}

	/**
	 * Works in two stages: remote ids are looked up inside an object store transaction, then the
	 * upload runs on the thread pool with that list. Files without a remote id are skipped, so for
	 * ids [1,2,3] where file 2 has none, two UUIDs are sent. An empty list still reaches
	 * sendFilesToCoffer.
	 */
	public AsyncResult moveToCoffer(List<Long> ids) {
		return objectStore.runTransactionOnExecutor(() -> {
			ArrayList<UUID> remoteIds = new ArrayList<>();
			for (long id : ids) {
				FileObject file = objectStore.getObject(id);
				UUID remoteId = file.getRemoteId();
				if (remoteId != null) {
					remoteIds.add(remoteId);
				}
			}
			return remoteIds;
		}, "getting remote id for files to move").then(remoteIds -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			apiClient.sendFilesToCoffer(remoteIds);
			return null;
		}, threadPoolExecutor);
	}

	/**
	 * Takes already-loaded FileObjects, so no transaction is needed, and the filtering and the API
	 * call run in one task.
	 */
	public AsyncResult moveToCofferFileObject(List<FileObject> files) {
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ArrayList<UUID> remoteIds = new ArrayList<>();
			for (FileObject file: files) {
				UUID remoteId = file.getRemoteId();
				if (remoteId != null) {
					remoteIds.add(remoteId);
				}
			}
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			apiClient.sendFilesToCoffer(remoteIds);
			return null;
		});
	}

	/**
	 * Resolves to an empty string when the server already reports the link as established, and
	 * records that status in settings. Otherwise it requests a jwt and resolves to a deeplink
	 * carrying the token as the jwt query parameter, so callers can tell the two cases apart by
	 * the empty string.
	 */
	public AsyncResult initiateCofferLink() {
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			String status = apiClient.getCofferLinkStatus();
			Logger.info("Link status: " + status);
			if(status.equals("established")) {
				// A failure to store the setting is only logged, and the result still resolves to
				// the empty string.
				settingsService.storeSetting(1164L, "established")
						.logException("Error storing setting orden account link status");
				return "";
			}
			String jwt = apiClient.initiateCofferLink();
			String deeplink = "orden:///link-with-capture?jwt=" + jwt;
			Logger.info("Deeplink created");
			return deeplink;
		});
	}

	public AsyncResult inspectLinkRequest(String jwt) {
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			// The server's description of the link request is passed through unchanged.
			return apiClient.inspectCofferLinkRequest(jwt);
		});
	}

	public AsyncResult finalizeLink(String jwt) {
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			// If this call throws, the async result fails and the link status setting is left
			// untouched. The setting is written only after the call returns.
			apiClient.finalizeCofferLinkRequest(jwt);
			settingsService.storeSetting(1164L, "established")
					.logException("Error storing setting orden account link status");
			return "orden:///finalize-link-with-capture";
		});
	}

	public AsyncResult removeCofferLink() {
		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ApiClient apiClient = apiClientFactory.createAccountApiClient();
			// Same ordering as finalizeLink: the status becomes "unlinked" only after the unlink
			// call returns without throwing.
			apiClient.unlinkCoffer();
			settingsService.storeSetting(1164L, "unlinked")
					.logException("Error storing setting orden account link status");
			return null;
		});
	}
}
