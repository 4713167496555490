/*
 * Maps the headline service-status label to an optional card: no label gives an absent card, while
 * a present pair gives a persistent card with an unread indicator and the fixed id 5011.
 */
package capture.lib.state.derived.cards;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.derived.ServiceStatusDialogUpdater;
import capture.lib.util.Pair;

import com.google.common.base.Optional;

/**
 * A selector that maps the headline service status to an optional card.
 */
class ServiceStatusCard {
  /**
   * The pair's first element becomes the header and its second the secondary text; both are cast
   * to String.
   */
  public final static Selector selector =  MappingSelector.map(ServiceStatusDialogUpdater.serviceStatusLabelSelector, maybeHeadlineServiceStatus -> {
    if (!maybeHeadlineServiceStatus.isPresent()) {
      return Optional.absent();
    }
    Pair headlineServiceStatus = maybeHeadlineServiceStatus.get();
    return Optional.of(new CardEntry.Builder(5011L, 117, 0.0)
        .asPersistent().withHeader((String)headlineServiceStatus.first).withSecondary((String)headlineServiceStatus.second)
        .withIcon(5).withUnreadIndicator()
        .build());
  });
}
