/*
 * Keeps one storage-breakdown row view in step with its ItemViewProps and writes only the labels
 * that changed. bind compares each label of the new props with the last bound ones using
 * null-tolerant equality, and stores the new props after every call. ItemViewProps is the
 * immutable row value built by StorageBreakdownBinder's selector. The factory interface lets that
 * binder create one item binder per row view.
 */
package capture.lib.views.inapppurchase;

import com.google.common.base.Objects;

/**
 * Binds StorageBreakdownItemView
 */
public class StorageBreakdownItemBinder {
    //
    // Data
    //

    private final StorageBreakdownItemView view;

    //
    // State
    //

    private ItemViewProps currProps;

    //
    // Constructor
    //

    StorageBreakdownItemBinder(StorageBreakdownItemView view) {
        this.view = view;
    }

    //
    // Binding
    //

    public void bind(ItemViewProps props) {
        // When no props were bound before, every label is written, including null ones.
        boolean isFirst = this.currProps == null;
        if (isFirst ||
            !Objects.equal(props.amountLabel,
                this.currProps.amountLabel)) {
            this.view.setAmountLabel(props.amountLabel);
        }
        if (isFirst ||
            !Objects.equal(props.sourceLabel,
                this.currProps.sourceLabel)) {
            this.view.setSourceLabel(props.sourceLabel);
        }
        if (isFirst ||
            !Objects.equal(props.costLabel,
                this.currProps.costLabel)) {
            this.view.setCostLabel(props.costLabel);
        }
        // Stored after the view calls so that the next bind compares against what is currently
        // shown.
        this.currProps = props;
    }

    //
    // View Props
    //

    /**
     * Represents a single row in the "amount | source | cost" table
     */
    public static class ItemViewProps {
        private final String amountLabel;
        private final String sourceLabel;
        private final String costLabel;

        ItemViewProps(String amountLabel,
                      String sourceLabel,
                      String costLabel)
        {
            this.amountLabel = amountLabel;
            this.sourceLabel = sourceLabel;
            this.costLabel = costLabel;
        }
    }

    //
    // Factory
    //

    public interface StorageBreakdownItemBinderFactory {
        public StorageBreakdownItemBinder createItemBinder(
            StorageBreakdownItemView itemView);
    }
}
