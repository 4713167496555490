/*
 * Groups the account-related redux actions. Each one is a plain object whose public final fields
 * carry the payload, and HasFinishedThumbPreCache carries none. The beta-status actions come in
 * three forms: starting a change with its direction, success with the outcome, and failure with
 * the direction and an error message.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.serverapi.ApiClient;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountActions {
    public static final class Initialize implements Action {
        public final String ownerName;
        public final String ownerEmail;
        public final UUID mainUserRemoteId;

        public Initialize(String ownerName, String ownerEmail, UUID mainUserRemoteId) {
            this.ownerName = ownerName;
            this.ownerEmail = ownerEmail;
            this.mainUserRemoteId = mainUserRemoteId;
        }
    }

    public static final class StartChangingBetaStatus implements Action {
        public final boolean isJoining;

        public StartChangingBetaStatus(boolean isJoining) {
            this.isJoining = isJoining;
        }
    }

    public static final class ChangeBetaStatusSucceeded implements Action {
        public final boolean didJoin;

        public ChangeBetaStatusSucceeded(boolean didJoin) {
            this.didJoin = didJoin;
        }
    }

    public static final class ChangeBetaStatusFailed implements Action {
        public final boolean wasJoining;
        public final String errorMessage;

        public ChangeBetaStatusFailed(final boolean wasJoining,
                                      final String errorMessage) {
            this.wasJoining = wasJoining;
            this.errorMessage = errorMessage;
        }
    }

    public static class SetActiveGrants implements Action {
        public final List<ApiClient.StorageGrant> storageGrants;

        /**
         * Stores the caller's list reference as given, so later changes to that list remain
         * visible through this action.
         */
        public SetActiveGrants(final List<ApiClient.StorageGrant> storageGrants) {
            this.storageGrants = storageGrants;
        }
    }

    public static class UpdateServiceStatus implements Action {
        public final ImmutableMap serviceStatus;

        public UpdateServiceStatus(final Map<String, Object> serviceStatus) {
            // Guava's copyOf takes an immutable snapshot, so the action does not change if the
            // caller later edits its map. A null map is kept as null. A map holding null keys or
            // values makes copyOf throw NullPointerException.
            this.serviceStatus = (serviceStatus == null) ? null : ImmutableMap.copyOf(serviceStatus);
        }
    }

    public static final class SetIsRunningThumbPreCache implements Action {
        public final boolean running;

        public SetIsRunningThumbPreCache(boolean running) {
            this.running = running;
        }
    }
    public static final class HasFinishedThumbPreCache implements Action {
    }
}
