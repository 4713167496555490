/*
 * Keeps the state store in step with remote cards and stored service messages. It registers itself
 * with the provider at construction. On each change it builds the full card map from the provider,
 * records once-only cards, dispatches the map and prunes the stored read-card identifiers. Other
 * methods forward activation and dismissal to the provider, record a read card, and mark a service
 * message as shown after its deeplink resolves.
 */
package capture.lib.services;

import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.state.OnceOnlyRemoteCardManager;
import capture.lib.state.RemoteCard;
import capture.lib.state.RemoteCardState;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.async.Consumer;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoteCardService implements RemoteCardProvider.OnCardsChangedListener {
    private final StateStore stateStore;
    private final RemoteCardProvider provider;
    private final ObjectStore objectStore;
    private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;
    private final AppSettingsService appSettingsService;

    public RemoteCardService(StateStore stateStore, RemoteCardProvider provider, ObjectStore objectStore, DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory, AppSettingsService appSettingsService) {
        this.stateStore = stateStore;
        this.provider = provider;
        this.objectStore = objectStore;
        this.deeplinkResolverFactory = deeplinkResolverFactory;
        this.appSettingsService = appSettingsService;

        // From here on, the provider reports changes to onCardsChanged.
        provider.setOnCardsChangedListener(this);
    }

    public void initState() {
        // Loads stored objects of type 15 under parent 3 and replaces the service messages in
        // state with them.
        SparseArray<ServiceMessageObject> messages = StateUtil.loadObjectMap(
                objectStore,
                objectStore.getDatabase().selectObjectsOfTypeUnderParent(15, 3L),
                true
        );

        stateStore.dispatch(new RemoteCardState.Actions.SetServiceMessages(messages));
    }

    @Override
    public void onCardsChanged(List remoteIds) {
        // A null or empty list changes nothing, so the previous cards stay in state.
        if (remoteIds == null || remoteIds.isEmpty()) return;

        OnceOnlyRemoteCardManager onceOnlyManager = new OnceOnlyRemoteCardManager(appSettingsService);
        ImmutableMap.Builder<String,RemoteCard> cardMapBuilder = ImmutableMap.builder();
        for (String id : (List<String>) remoteIds) {
            RemoteCard card = provider.create(id);
            // Ids the provider cannot create a card for are skipped.
            if (card == null) continue;

            // ImmutableMap.Builder rejects duplicate keys at build, so two created cards with the
            // same remoteId make build throw.
            cardMapBuilder.put(card.remoteId, card);
            if (card.onceOnly) {
                onceOnlyManager.add(card.getOnceOnlyIdentifier());
            }
        }

        // Once-only identifiers are flushed together after the loop, before the map is dispatched.
        onceOnlyManager.flush();

        ImmutableMap<String,RemoteCard> cardMap = cardMapBuilder.build();
        stateStore.dispatch(new RemoteCardState.Actions.SetCards(cardMap));

        Set<String> readIdentifiers = appSettingsService.getStringSet("readRemoteCardIdentifiers", new HashSet<>());
        Set<String> readIdentifiersToKeep = new HashSet<>();
        // Keeps only the identifiers of current cards that are not flagged read and are already in
        // the stored set; identifiers of cards no longer present are dropped.
        for (RemoteCard c : cardMap.values()) {
            if (c.isRead) continue;

            String key = c.readIdentifier();
            if (readIdentifiers.contains(key))
                readIdentifiersToKeep.add(key);
        }

        // The kept set is a subset of the stored one, so the sizes differ only when something was
        // dropped. For example, stored {a, b, c} with only a and b still matching keeps two of
        // three and writes the smaller set.
        if (readIdentifiersToKeep.size() != readIdentifiers.size())
            appSettingsService.edit().setStringSet("readRemoteCardIdentifiers", readIdentifiersToKeep).apply();
    }

    public void activate(String remoteId) {
        provider.activate(remoteId);
        stateStore.dispatch(new RemoteCardState.Actions.SetLastActivatedCard(remoteId));
    }

    public void onCardRead(String remoteId) {
        Set<String> readIdentifiers = appSettingsService.getStringSet("readRemoteCardIdentifiers", new HashSet<>());
        RemoteCard card = provider.create(remoteId);
        // Set.add returns true only for a new identifier, so reading the same card twice writes
        // once. A card the provider cannot create is ignored.
        if (card != null && readIdentifiers.add(card.readIdentifier()))
            appSettingsService.edit().setStringSet("readRemoteCardIdentifiers", readIdentifiers).apply();
    }

    public void dismiss(RemoteCard card) {
        provider.remove(card.remoteId);
    }

    void dismissAny(ImmutableSet cards) {
        for (String remoteId : (ImmutableSet<String>)cards) {
            provider.remove(remoteId);
        }
    }

    public Consumer prepareAction(long serviceMessageId, String target) {
        // A null target gives a consumer that does nothing and leaves the message unseen.
        if (target == null) return Consumer.noop();

        // The message is marked seen in the continuation after the target resolves, not before.
        return deeplinkResolverFactory.getDeeplinkResolver().resolve(target)
                .then(navigator -> {
                    notifyServiceMessageSeen(serviceMessageId);
                });
    }

    public void notifyServiceMessageSeen(long id) {
        objectStore.modifyObjectAsync(id, (given) -> {
            StoredObject obj = given;
            // Objects of any type other than 15 are returned unchanged.
            if (obj.getObjectType() != 15) return obj;

            ServiceMessageObject.Builder b = new ServiceMessageObject.Builder();
            // Resetting the builder from the stored object carries over its other fields, so only
            // the shown flag changes.
            b.reset(obj);
            b.setHasBeenShown();
            return b.createObject();
        }).logException("Failed to mark service message as seen");
    }
}
