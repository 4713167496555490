package capture.lib.sync;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.async.CancellationToken;

import java.net.ProtocolException;

class ServiceMessageUpsyncer extends AbstractSynchronousSyncer {

	ServiceMessageUpsyncer(AbstractSyncer.Delegate delegate) {
		super(delegate);
	}

	@Override
	AbstractSyncer.TransactionRunnable performOperation(StoredObject object, CancellationToken token) throws HttpStatusException, ProtocolException {
		ServiceMessageObject messageObject = (ServiceMessageObject) object;
		ApiClient client = apiClientFactory.createApiClient(messageObject);

		// if marked for deletion, notify backend that we have dismissed the message. If the backend API reports
		// conflicting generation for said message, we abort (i.e. do nothing except update the local object to stop
		// retrying to delete a message that's already registered as deleted).
		if (messageObject.isPendingDeletion()) {
			try {
				client.deleteServiceMessage(messageObject.getRemoteId(), messageObject.dismissedGeneration);
				return () -> {
					objectStore.setRemotelyDeleted(messageObject.id);
				};
			} catch (ApiClient.ServiceMessageConflictException ignored) {
				return () -> {
					objectStore.modifyObject(messageObject, object1 -> {
						ServiceMessageObject.Builder builder = new ServiceMessageObject.Builder();
						builder.reset((ServiceMessageObject) object1);
						builder.setPendingDeletion(false);
						return builder.createObject();
					});
				};
			}
		}

		// else, check whether the message is marked as seen locally but not on backend, notify the backend
		if (messageObject.seenGeneration > messageObject.remoteSeenGeneration) {
			client.notifyServiceMessageSeen(messageObject.getRemoteId(), messageObject.seenGeneration);
			return () -> {
				objectStore.modifyObject(messageObject, object2 -> {
					ServiceMessageObject.Builder builder = new ServiceMessageObject.Builder();
					builder.reset((ServiceMessageObject) object2);
					// The generation recorded is the one sent to the backend, taken from the
					// object read before the call.
					builder.setRemoteSeenGeneration(messageObject.seenGeneration);
					return builder.createObject();
				});
			};
		}

		// finally, check if we haven't even sent the notice that a message arrived to the backend, and do so
		if (messageObject.receiptGeneration < messageObject.generation) {
			client.notifyServiceMessageReceived(messageObject.getRemoteId(), messageObject.generation);
			return () -> {
				objectStore.modifyObject(messageObject, object3 -> {
					ServiceMessageObject.Builder builder = new ServiceMessageObject.Builder();
					builder.reset((ServiceMessageObject) object3);
					builder.receiptGeneration = messageObject.generation;
					return builder.createObject();
				});
			};
		}

		// nothing to do
		return () -> {
		};
	}

}
