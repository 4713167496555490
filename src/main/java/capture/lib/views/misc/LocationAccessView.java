/*
 * Declares no methods; it only types the view that a LocationAccessBinder holds.
 */
package capture.lib.views.misc;

public interface LocationAccessView {
}
