/*
 * Declares a package-private class with no fields or methods.
 */
package capture.lib.state.derived.cards;

class CardAggregator {

}
