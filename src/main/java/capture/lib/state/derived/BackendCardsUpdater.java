/*
 * Uses the SearchPollingUpdater base to fetch backend card sections through CardService while a
 * remote boolean variable enables it, and clears them when it is disabled.
 */
package capture.lib.state.derived;

import capture.lib.redux.SelectorContext;
import capture.lib.services.CardService;
import capture.lib.state.CardSectionState;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;

public class BackendCardsUpdater extends SearchPollingUpdater {

    private final CardService cardService;

    public BackendCardsUpdater(CardService cardService) {
        super(RemoteVariableSelectors.booleanVariable(20250L), "backend cards");
        this.cardService = cardService;
    }

    @Override
    protected void onDisabled(SelectorContext context) {
        // Calls the clear only when the card section state is non-empty, so nothing is sent to the
        // service when there is nothing to clear.
        if (!((SparseArray) context.select(CardSectionState.cardSectionsSelector)).isEmpty()) {
            cardService.clearBackendCardSections();
        }
    }

    @Override
    AsyncResult<?> maybeUpdateData() {
        // Passes the service's AsyncResult back to the base class as-is.
        return cardService.updateBackendCardSections();
    }
}
