package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.util.async.CancellationToken;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.UUID;

/**
 * Pushes the main user's comments (object type 5) and reactions (object type 11) on a file to the
 * server: a deletion, a creation or a change per pass. The file's parent is the album (job) the
 * calls go to; the ApiClient implementation takes the file id before the job id.
 */
class CommentAndReactionUpsyncer extends AbstractSynchronousSyncer {
    CommentAndReactionUpsyncer(Delegate delegate) {
        super(delegate);
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(StoredObject object, CancellationToken cancellationToken) {
        // object.parent is the file, and file.parent is the album.
        StoredObject file = objectStore.getObjectAsync(object.parent).getValue();
        if (file == null) {
            throw new RuntimeException("error getting file of " + object);
        }
        StoredObject job = objectStore.getObjectAsync(file.parent).getValue();
        if (job == null) {
            throw new RuntimeException("error getting album of file " + file.id);
        }
        UUID fileRemoteId = file.getRemoteId();
        UUID jobRemoteId = job.getRemoteId();
        // Only a file the server knows, under an album the server knows, can take comments and
        // reactions; until then the operation fails and is retried.
        if (fileRemoteId == null || jobRemoteId == null) {
            throw new RuntimeException("can't upsync " + object + " under file or album which has no remote id");
        }
        // A client is created per album.
        ApiClient client = apiClientFactory.createApiClient(job);

        if (object instanceof CommentObject) {
            return upsyncComment(client, (CommentObject) object, fileRemoteId, jobRemoteId);
        } else {
            // Anything that is not a CommentObject is taken to be a ReactionObject; any other type
            // fails the cast.
            return upsyncReaction(client, (ReactionObject) object, fileRemoteId, jobRemoteId);
        }
    }

    private TransactionRunnable upsyncComment(ApiClient client, CommentObject comment, UUID fileRemoteId, UUID jobRemoteId) throws IOException {
        if (comment.isPendingDeletion()) {
            // A comment never created remotely has nothing to delete on the server.
            if (comment.hasRemoteId()) {
                client.deleteCommentFromFile(comment.getRemoteId(), fileRemoteId, jobRemoteId);
                Logger.debug("comment deleted OK: " + comment);
            }
            // Purged even when no delete was sent, so the local object marked for deletion goes
            // away in both cases.
            return () -> purge(comment.id);
        }

        String text = comment.getText();
        if (!comment.hasRemoteId()) {
            UUID commentRemoteId = client.postCommentToFile(text, fileRemoteId, jobRemoteId, comment.creationTime);
            Logger.debug("comment created OK: " + comment);
            // The builder starts from obj, the object as stored when the runnable runs, not from
            // comment. Changes made since the read are kept.
            return () -> objectStore.modifyObject(comment, (obj) -> {
                CommentObject.Builder builder = new CommentObject.Builder();
                builder.reset((CommentObject) obj);
                builder.setRemoteId(commentRemoteId);
                // The text sent becomes the remote text; an edit made meanwhile stays local and is
                // sent on the next pass.
                builder.remoteText = text;
                return builder.createObject();
            });
        }

        // Checked only once a remote id exists. A new comment is first posted, and an edit after
        // that is sent on a later pass.
        if (comment.isModified()) {
            client.modifyCommentUnderFile(text, comment.getRemoteId(), fileRemoteId, jobRemoteId);
            Logger.debug("comment changed OK: " + comment);
            return () -> objectStore.modifyObject(comment, (obj) -> {
                CommentObject.Builder builder = new CommentObject.Builder();
                builder.reset((CommentObject) obj);
                builder.remoteText = text;
                return builder.createObject();
            });
        }

        // Nothing pending: the empty runnable still completes the operation.
        return () -> {};
    }

    private TransactionRunnable upsyncReaction(ApiClient client, ReactionObject reaction, UUID fileRemoteId, UUID jobRemoteId) throws IOException {
        if (reaction.isPendingDeletion()) {
            // Without a remote type the reaction never reached the server.
            if (reaction.remoteType != null) {
                // Only the file and album ids are passed; no reaction id is sent.
                client.deleteReactionFromFile(fileRemoteId, jobRemoteId);
                Logger.debug("reaction deleted OK: " + reaction);
            }
            return () -> purge(reaction.id);
        }

        // Creating and changing both post the type. There is no separate change call.
        if (reaction.isPendingCreation() || reaction.isModified()) {
            String type = reaction.getType();
            client.postReactionToFile(type, fileRemoteId, jobRemoteId);
            Logger.debug("reaction set OK: " + reaction);
            // Built from the stored obj for the same reason as for comments. Only the remote type
            // is set.
            return () -> objectStore.modifyObject(reaction, (obj) -> {
                ReactionObject.Builder builder = new ReactionObject.Builder();
                builder.reset((ReactionObject) obj);
                builder.remoteType = type;
                return builder.createObject();
            });
        }

        return () -> {};
    }

    private void purge(long objectId) {
        // The downsync may have removed the object meanwhile.
        try {
            // Deletion is by id, so an object removed meanwhile is just logged.
            objectStore.deleteObject(objectId);
        } catch (ObjectNotFoundException ex) {
            Logger.debug("object already deleted: " + objectId);
        }
    }
}
