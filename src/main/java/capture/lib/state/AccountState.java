/*
 * Holds immutable account data (owner, main user id, beta join/leave progress, storage grants,
 * service status and thumbnail pre-cache flags) and the reducers that update it in response to
 * actions. Each reducer copies the current fields into a Builder, changes only what the action
 * affects and builds a new AccountState, or returns this when nothing changes. The static
 * selectors read this sub-state from position 0 of State.selector and map it to single fields,
 * wrapping nullable ones in Optional.
 */
package capture.lib.state;

import capture.lib.actions.AccountActions;
import capture.lib.actions.ObjectActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.UUID;

public class AccountState {
  /**
   * Marks int fields whose value must be one of these constants; the Builder default of 0 equals
   * NOT_CHANGING.
   */
  public @interface BetaChangeStatus {
    int NOT_CHANGING = 0;
    int IS_JOINING_BETA = 1;
    int IS_LEAVING_BETA = 2;
  }

  /**
   * Copies every field from the builder as is, so the builder must already hold the intended
   * values.
   */
  public AccountState(Builder builder) {
    isInitialized = builder.isInitialized;
    ownerName = builder.ownerName;
    mainUserRemoteId = builder.mainUserRemoteId;
    betaChangeStatus = builder.betaChangeStatus;
    lastBetaChangeErrorMessage = builder.lastBetaChangeErrorMessage;
    storageGrants = builder.storageGrants;
    serviceStatus = builder.serviceStatus;
    isRunningThumbPreCache = builder.isRunningThumbPreCache;
    hasFinishedThumbPreCache = builder.hasFinishedThumbPreCache;
  }

  public static final Selector<AccountState> selector
      = new SubStateSelector<>(State.selector, 0);

  public static final Selector<String> ownerNameSelector
      = MappingSelector.map(selector, (AccountState accountState) -> accountState.ownerName);

  public static final Selector<Integer> betaChangeStatusSelector
      = MappingSelector.map(selector, (AccountState accountState) -> accountState.betaChangeStatus);

  public static final Selector<String> betaChangeErrorMessageSelector
      = MappingSelector.map(selector, (AccountState accountState) -> accountState.lastBetaChangeErrorMessage);

  public static final Selector<ImmutableList> storageGrantsSelector
      = MappingSelector.map(selector, (AccountState accountState) -> accountState.storageGrants);

  /**
   * The service status stays null until an UpdateServiceStatus action supplies one, so it is
   * exposed as an Optional.
   */
  public static final Selector<Optional<ImmutableMap<String, Object>>> serviceStatusSelector
      = MappingSelector.map(selector, (AccountState accountState) -> Optional.fromNullable(accountState.serviceStatus));

  public static final Selector<Optional<UUID>> mainUserRemoteIdSelector
      = MappingSelector.map(selector, (AccountState accountState) -> Optional.fromNullable(accountState.mainUserRemoteId));

  /**
   * Yields true once mainUserRemoteId is non-null, set either by Initialize or by a change to the
   * main user object.
   */
  public static final Selector<Boolean> hasRetrievedAccountInfoSelector
      = MappingSelector.map(mainUserRemoteIdSelector, Optional::isPresent);

  public final boolean isInitialized;

  public final String ownerName;

  public final UUID mainUserRemoteId;

  @BetaChangeStatus
  public final int betaChangeStatus;

  public final String lastBetaChangeErrorMessage;

  public final ImmutableList storageGrants;

  public final ImmutableMap serviceStatus;

  public final boolean isRunningThumbPreCache;

  public final boolean hasFinishedThumbPreCache;

  @Reducer
  public AccountState onInitialize(AccountActions.Initialize initialize) {
    final Builder builder = new Builder(this);
    builder.isInitialized = true;
    builder.ownerName = initialize.ownerName;
    builder.mainUserRemoteId = initialize.mainUserRemoteId;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onObjectsChanged(ObjectActions.ObjectsChanged action) {
    // Object changes are ignored until Initialize has run, so updates arriving before then do not
    // set the owner.
    if (!isInitialized) {
      return this;
    }

    String name = ownerName;
    UUID userRemoteId = mainUserRemoteId;

    // 3 is the object id of the main user.
    final ChangeSet.Change changeForMainUser = action.changes.getChangeForObject(3L);
    // If the main user did not change, name and id keep their current values and the equality
    // check below returns this.
    if (changeForMainUser != null) {
      final UserObject user = (UserObject) changeForMainUser.getObject();
      name = user.getName();
      userRemoteId = user.getRemoteId();
    }
    // Returning the same instance when nothing differs gives callers reference equality as a cheap
    // sign of no change.
    if (ownerName.equals(name) && Objects.equal(mainUserRemoteId, userRemoteId)) {
      return this;
    }

    final Builder builder = new Builder(this);
    builder.ownerName = name;
    builder.mainUserRemoteId = userRemoteId;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onStartChangingBetaStatus(AccountActions.StartChangingBetaStatus action) {
    final Builder builder = new Builder(this);
    // A new attempt clears any message left by an earlier failed attempt.
    builder.lastBetaChangeErrorMessage = "";
    builder.betaChangeStatus = action.isJoining ? BetaChangeStatus.IS_JOINING_BETA : BetaChangeStatus.IS_LEAVING_BETA;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onChangeBetaStatusSucceeded(AccountActions.ChangeBetaStatusSucceeded action) {
    final Builder builder = new Builder(this);
    builder.lastBetaChangeErrorMessage = "";
    builder.betaChangeStatus = BetaChangeStatus.NOT_CHANGING;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onChangeBetaStatusFailed(AccountActions.ChangeBetaStatusFailed action) {
    final Builder builder = new Builder(this);
    // Only the failure path keeps a message; the status still returns to NOT_CHANGING so a new
    // attempt can start.
    builder.lastBetaChangeErrorMessage = action.errorMessage;
    builder.betaChangeStatus = BetaChangeStatus.NOT_CHANGING;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onSetActiveGrants(AccountActions.SetActiveGrants action) {
    final Builder builder = new Builder(this);
    // The action's grants are copied into an ImmutableList, so the state does not share the
    // action's collection.
    builder.storageGrants = ImmutableList.copyOf(action.storageGrants);
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onUpdateServiceStatus(AccountActions.UpdateServiceStatus action) {
    // Reference comparison: an equal but distinct map still produces a new state, while passing
    // the same map instance is a no-op.
    if (serviceStatus == action.serviceStatus) {
       return this;
    }
    final Builder builder = new Builder(this);
    builder.serviceStatus = action.serviceStatus;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onSetIsRunningThumbPreCache(AccountActions.SetIsRunningThumbPreCache action) {
    if (isRunningThumbPreCache == action.running) {
      return this;
    }
    final Builder builder = new Builder(this);
    builder.isRunningThumbPreCache = action.running;
    return new AccountState(builder);
  }

  @Reducer
  public AccountState onHasFinishedThumbPreCache(AccountActions.HasFinishedThumbPreCache action) {
    // Once finished, the flag stays true and later actions of this type return the same state.
    if (hasFinishedThumbPreCache) {
      return this;
    }
    final Builder builder = new Builder(this);
    // Finishing also clears the running flag, so both flags are never true after this reducer.
    builder.isRunningThumbPreCache = false;
    builder.hasFinishedThumbPreCache = true;
    return new AccountState(builder);
  }

  public static class Builder {
    /**
     * Starts from the defaults below: empty owner name and error message, empty grants, null ids
     * and status, and all flags false.
     */
    Builder() {
    }

    /**
     * Copies every field of the previous state so a reducer only has to overwrite what its action
     * changes.
     */
    Builder(AccountState previous) {
      isInitialized = previous.isInitialized;
      ownerName = previous.ownerName;
      mainUserRemoteId = previous.mainUserRemoteId;
      betaChangeStatus = previous.betaChangeStatus;
      lastBetaChangeErrorMessage = previous.lastBetaChangeErrorMessage;
      storageGrants = previous.storageGrants;
      serviceStatus = previous.serviceStatus;
      isRunningThumbPreCache = previous.isRunningThumbPreCache;
      hasFinishedThumbPreCache = previous.hasFinishedThumbPreCache;
    }

    boolean isInitialized;

    String ownerName = "";

    UUID mainUserRemoteId;

    @BetaChangeStatus
    int betaChangeStatus;

    String lastBetaChangeErrorMessage = "";

    ImmutableList storageGrants = ImmutableList.of();

    ImmutableMap serviceStatus;

    boolean isRunningThumbPreCache;

    boolean hasFinishedThumbPreCache;
  }
}
