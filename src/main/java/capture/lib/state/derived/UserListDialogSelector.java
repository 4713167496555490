/*
 * Builds the user lists and headers for two dialogs: users who reacted to the current media, and
 * subscribers of the current album. Reactions of the current album are grouped by parent id, with
 * owner ids as values, and then narrowed to the current media. Those owner ids are looked up in
 * all users to make list entries, and their count picks the header. The kind-based methods at the
 * end hand out the matching list or header selector for a dialog kind.
 */
package capture.lib.state.derived;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MultimapValueSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.Identifiable;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Selects the user lists and headers for the loves and subscribers dialogs of the current album.
 */
public class UserListDialogSelector {

  public static class UserListEntry implements Identifiable {

    public final long id;
    public final String name;
    /**
     * Marks the album owner in the subscribers list; entries built with the one-argument
     * constructor always have it false.
     */
    public boolean owner;

    UserListEntry(UserObject object) {
      this.id = object.getId();
      this.name = MiscUtil.ellipsizeUserName(object.getName());
      this.owner = false;
    }

    UserListEntry(UserObject object, boolean isOwner) {
      this.id = object.getId();
      this.name = MiscUtil.ellipsizeUserName(object.getName());
      this.owner = isOwner;
    }

    @Override
    public long getId() {
      return id;
    }
  }

  /**
   * Each reaction is cast to ReactionObject and keyed by its parent id, with its owner id as the
   * value, so one file maps to all users who reacted to it.
   */
  private static final Selector<ImmutableMultimap<Long, Long>> reactionOwnersByFileSelector =
      new MappingSelector<SparseArray<? extends StoredObject>, ImmutableMultimap<Long, Long>>(
          AlbumsState.currentAlbumReactionsSelector) {
        @Override
        public ImmutableMultimap<Long, Long> map(SparseArray<? extends StoredObject> reactions) {
          ImmutableMultimap.Builder<Long, Long> builder = ImmutableMultimap.builder();
          for (Object reaction : reactions.values()) {
            ReactionObject reactionObject = (ReactionObject) reaction;
            builder.put(reactionObject.parent, reactionObject.owner);
          }
          return builder.build();
        }
      };

  private static final Selector<Collection<Long>> currentMediaReactionOwnersSelector = MultimapValueSelector.multimapValueSelector(
      reactionOwnersByFileSelector,
      CurrentAlbumSelectors.validCurrentAlbumMediaIdSelector);

  private static Selector<List<UserListEntry>> usersLovingCurrentMediaSelector =
      new MappingSelector2<SparseArray<? extends StoredObject>, Collection<Long>, List<UserListEntry>>(AlbumsState.allUsersSelector, currentMediaReactionOwnersSelector) {
        @Override
        public List<UserListEntry> map(SparseArray<? extends StoredObject> allUsers, Collection<Long> ownerIds) {
          ImmutableList.Builder<UserListEntry> builder = ImmutableList.builder();

          // Each owner id is looked up in all users of the album state, and the entries keep the
          // order of the reaction owners.
          for (long id : ownerIds) {
            UserObject user = (UserObject) allUsers.get(id);
            UserListEntry entry = new UserListEntry(user);
            builder.add(entry);
          }

          return builder.build();
        }
      };

  private static Selector<List<UserListEntry>> usersSubscribedToAlbumSelector =
      new MappingSelector2<List<UserObject>, Long, List<UserListEntry>>(
          CurrentAlbumSelectors.albumSubscribersSelector, CurrentAlbumSelectors.currentAlbumOwnerIdSelector) {
        @Override
        public List<UserListEntry> map(List<UserObject> userList, Long ownerId) {
          List<UserListEntry> entries = new ArrayList<>(userList.size());
          for (UserObject user : userList) {
            // The album owner is moved to the front and flagged: subscribers [A, B, C] with B as
            // owner become [B, A, C].
            if (user.getId() == ownerId) {
              entries.add(0, new UserListEntry(user, true));
            } else {
              entries.add(new UserListEntry(user, false));
            }
          }
          return ImmutableList.copyOf(entries);
        }
      };

  private static Selector<String> usersLovingCurrentMediaHeaderSelector = new MappingSelector<Collection<Long>, String>(
      currentMediaReactionOwnersSelector) {
    @Override
    public String map(Collection<Long> reactionOwnerIds) {
      // A single reacting id of 3 selects the first string, and any other single id selects the
      // second. Every other count, zero included, is formatted into the third string, so four
      // owners give that string with 4.
      if (reactionOwnerIds.size() == 1) {
        long onlyId = Iterables.getOnlyElement(reactionOwnerIds);
        if (onlyId == 3) {
          return CaptureStrings.getString("Album_Love_YouLoveThis");
        } else {
          return CaptureStrings.getString("Album_Love_OneLovesThis");
        }
      } else {
        return CaptureStrings.formatString("Album_Love_OthersLoveThis", reactionOwnerIds.size());
      }
    }
  };

  /**
   * The header text is looked up once, when the class is initialized.
   */
  private static Selector<String> currentAlbumSubscribersHeaderSelector = new ConstSelector<>(CaptureStrings.getString("Album_SubscriberList_Header"));

  /**
   * Kind 1 gives the users who reacted to the current media, kind 2 the album subscribers, and any
   * other kind null; both lists are wrapped by ValueRetainingListSelector.
   */
  public static Selector usersSelectorForKind(int dialogKind) {
    switch (dialogKind) {
      case 1: // media loves
        return ValueRetainingListSelector.retainValues(usersLovingCurrentMediaSelector);

      case 2: // album subscribers
        return ValueRetainingListSelector.retainValues(usersSubscribedToAlbumSelector);

      default:
        return null;
    }
  }

  /**
   * Uses the same kind numbers as usersSelectorForKind, but the header selectors are returned
   * unwrapped.
   */
  public static Selector headerSelectorForKind(int dialogKind) {
    switch (dialogKind) {
      case 1: // media loves
        return usersLovingCurrentMediaHeaderSelector;

      case 2: // album subscribers
        return currentAlbumSubscribersHeaderSelector;

      default:
        return null;
    }
  }
}
