/*
 * Row view contract that receives the amount, source and cost labels; the cost label may be null.
 */
package capture.lib.views.inapppurchase;

public interface StorageBreakdownItemView {
    void setAmountLabel(String amountLabel);
    void setSourceLabel(String sourceLabel);
    void setCostLabel(String costLabel);
}
