/*
 * Pushes the main user's edited profile name to the account API when it differs from the last name
 * the server accepted. It then returns a runnable that stores that name as remoteName, so the next
 * pass finds nothing to send.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Objects;

import java.net.ProtocolException;

class AccountOwnerNameUpsyncer extends AbstractSynchronousSyncer {
    AccountOwnerNameUpsyncer(Delegate delegate) {
        super(delegate);
    }

    @Override
    TransactionRunnable performOperation(StoredObject object, CancellationToken cancellationToken) throws ProtocolException {
        UserObject u = (UserObject) object;
        // only the main user (id 3) can be upsynced
        if (u.id != 3L) {
            throw new RuntimeException("can't upsync non-main user object");
        }
        String currentName = u.getName();
        // An empty local name is never sent, and an unchanged name yields a no-op runnable; for
        // example, name "Trip" with remoteName "Trips" leads to setProfileName("Trip").
        if (!Objects.equal(currentName, u.remoteName) && !currentName.isEmpty()) {
            apiClientFactory.createAccountApiClient().setProfileName(currentName);
            Logger.debug("profile name set OK: " + u);
            return () -> objectStore.modifyObject(u, (obj) -> {
                UserObject.Builder userBuilder = new UserObject.Builder();
                userBuilder.reset((UserObject) obj);
                userBuilder.remoteName = currentName;
                return new UserObject(userBuilder);
            });
        } else {
            return () -> {};
        }
    }
}
