/*
 * Checks which ApiClient calls CommentAndReactionUpsyncer.performOperation makes for a comment or
 * reaction, with every collaborator built from dynamic proxies and a map. The upsyncer reaches the
 * ObjectStore and ApiClientFactory only through the proxied AbstractSyncer.Delegate; the store
 * serves objects from the objects map, and the client records each call's name and arguments in
 * calls. addAlbumAndFile must run first so the parent file and its album, carrying the remote ids
 * FILE and JOB, can be looked up. Each test then compares calls with the exact expected sequence.
 */
package capture.lib.sync;

import static org.junit.Assert.assertEquals;

import capture.lib.Checksum;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CommentAndReactionUpsyncerTest {
    /**
     * Remote ids given to the album and the file; the expected call strings list the file id
     * before the job id.
     */
    private static final UUID JOB = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID FILE = UUID.fromString("00000000-0000-0000-0000-00000000000f");

    /**
     * Objects by local id, served by MapObjectStore and filled by addAlbumAndFile.
     */
    private final Map<Long, StoredObject> objects = new HashMap<>();
    /**
     * One entry per ApiClient call: the method name followed by Arrays.toString of its arguments,
     * such as postCommentToFile[Nice, file id, job id, 1500.0].
     */
    private final List<String> calls = new ArrayList<>();

    /** Serves the objects above without a database. */
    private class MapObjectStore extends ObjectStore {
        MapObjectStore() {
            // Built with a connection factory that yields null and an executor that runs each task
            // on the calling thread.
            super("unused.db", (file, flags) -> null, Runnable::run, null, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends StoredObject> AsyncResult<T> getObjectAsync(long id) {
            // An already completed result holding the mapped object, or null for an unknown id;
            // the unchecked cast lets a caller ask for any StoredObject subtype.
            return AsyncResult.of((T) objects.get(id));
        }
    }

    private CommentAndReactionUpsyncer upsyncer() {
        ApiClient client = (ApiClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ApiClient.class}, (p, m, args) -> {
            calls.add(m.getName() + Arrays.toString(args));
            // Posting a comment returns a new random UUID as its server id; every other client
            // call returns null.
            return m.getName().equals("postCommentToFile") ? UUID.randomUUID() : null;
        });
        // Every factory method returns the same recording client, whatever its arguments.
        ApiClientFactory factory = (ApiClientFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ApiClientFactory.class}, (p, m, args) -> client);
        ObjectStore store = new MapObjectStore();
        // The delegate answers only getObjectStore and getApiClientFactory; all its other methods
        // return null.
        return new CommentAndReactionUpsyncer((AbstractSyncer.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AbstractSyncer.Delegate.class}, (p, m, args) ->
                        m.getName().equals("getObjectStore") ? store : m.getName().equals("getApiClientFactory") ? factory : null));
    }

    private void addAlbumAndFile() {
        AlbumObject.Builder album = new AlbumObject.Builder();
        album.id = 10;
        album.parent = 1;
        album.owner = 3;
        album.remoteName = "Summer";
        album.remotePermissionFlags = 7;
        album.setRemoteId(JOB);
        objects.put(10L, album.createObject());
        FileObject.Builder file = new FileObject.Builder();
        file.id = 20;
        file.parent = 10;
        file.owner = 3;
        file.name = "a.jpg";
        file.dirPath = "";
        file.setChecksum(new Checksum("0123456789abcdef0123456789abcdef01234567"));
        file.setSize(1000, false);
        file.creationTime = 1700000000;
        file.setRemoteId(FILE);
        objects.put(20L, file.createObject());
    }

    @Test
    public void newCommentIsPostedWithTheFileBeforeTheJob() throws Exception {
        addAlbumAndFile();
        CommentObject.Builder comment = new CommentObject.Builder();
        comment.id = 30;
        comment.parent = 20;
        comment.owner = 3;
        comment.localText = "Nice";
        comment.creationTime = 1500;

        upsyncer().performOperation(comment.createObject(), CancellationToken.none);
        // Exactly one call is expected: the text, the file's remote id, then the job's remote id,
        // with creation time 1500 passed as a double.
        assertEquals(Arrays.asList("postCommentToFile[Nice, " + FILE + ", " + JOB + ", 1500.0]"), calls);
    }

    @Test
    public void removedReactionIsDeletedOnlyWhenTheServerHasIt() throws Exception {
        addAlbumAndFile();
        ReactionObject.Builder sent = new ReactionObject.Builder();
        sent.id = 31;
        sent.parent = 20;
        sent.owner = 3;
        // sent carries a remoteType while unsent below has only a localType; both are marked for
        // deletion.
        sent.remoteType = "love";
        sent.setPendingDeletion(true);
        ReactionObject.Builder unsent = new ReactionObject.Builder();
        unsent.id = 32;
        unsent.parent = 20;
        unsent.owner = 3;
        unsent.localType = "love";
        unsent.setPendingDeletion(true);

        CommentAndReactionUpsyncer upsyncer = upsyncer();
        upsyncer.performOperation(sent.createObject(), CancellationToken.none);
        upsyncer.performOperation(unsent.createObject(), CancellationToken.none);
        // Only one delete call is expected, for the reaction with a remoteType; the one with only
        // a localType makes no server call.
        assertEquals(Arrays.asList("deleteReactionFromFile[" + FILE + ", " + JOB + "]"), calls);
    }
}
