/*
 * Turns the account's storage grants into one table row per grant source and pushes the rows to a
 * StorageBreakdownView. On each update pass, selectDerivedState reads the rows from a static
 * MappingSelector fed by AccountState.storageGrantsSelector. It returns a runnable that calls
 * setItems only when the list instance differs from the one last pushed, which is kept in
 * currProps. The binder also acts as the factory that gives each row view its own
 * StorageBreakdownItemBinder.
 */
package capture.lib.views.inapppurchase;

import capture.lib.CaptureStrings;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.state.AccountState;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;

/**
 * Binds StorageBreakdownView
 */
public class StorageBreakdownBinder
    extends BaseUpdatingViewBinder
    implements StorageBreakdownItemBinder.StorageBreakdownItemBinderFactory
{
    //
    // Data
    //

    private final StorageBreakdownView view;
    /**
     * Static, so the same selector object is queried through both select and selectPrev on every
     * pass and on every binder instance.
     */
    private static final Selector selector = new StorageBreakdownViewPropsSelector();

    //
    // State
    //

    private ImmutableList currProps;

    //
    // Constructor
    //

    public StorageBreakdownBinder(
        StorageBreakdownView view,
        UpdateCoordinator updateCoordinator)
    {
        super(updateCoordinator);
        this.view = view;
    }

    //
    // BaseUpdatingViewBinder Implementation
    //

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        // The list is compared by reference below, so only the identical instance counts as
        // unchanged.
        ImmutableList props = (ImmutableList)context.select(selector);
        // Skips only when a previous pass exists and the selector's previous output is this very
        // list; the first pass always produces an update.
        if (context.selectPrev(this) != null &&
            context.selectPrev(selector) == props) {
            return UpdateCoordinator.noop;
        }
        // The runnable checks again against currProps, the list last pushed to the view, and
        // records the new list afterwards so the next pass compares against it.
        return () -> {
            if (this.currProps == null ||
                this.currProps != props) {
                this.view.setItems(props);
            }
            this.currProps = props;
        };
    }

    //
    // Helpers: selector
    //

    private static class StorageBreakdownViewPropsSelector
            extends MappingSelector {
        /**
         * Recomputes the rows from the grant list produced by AccountState.storageGrantsSelector.
         */
        StorageBreakdownViewPropsSelector() {
            super(AccountState.storageGrantsSelector);
        }

        /**
         * Untyped entry point called through MappingSelector; it casts the input and delegates to
         * the typed overload.
         */
        @Override
        public Object map(Object grants) {
            return map((ImmutableList)grants);
        }

        /**
         * Sums gigaBytes per grantSource, then emits one row per source in the order that
         * SparseArray.entries() yields them. For example, grants (source 2, 50), (source 2, 100)
         * and (source 3, 20) give two rows: 150 for source 2 and 20 for source 3. An empty grant
         * list yields an empty list.
         */
        public ImmutableList map(ImmutableList grants) {
            SparseArray aggregatedBytesPerSource =
                new SparseArray();
            Iterator iter = grants.iterator();
            while (iter.hasNext()) {
                ApiClient.StorageGrant grant = (ApiClient.StorageGrant)iter.next();
                // A source that has no entry yet starts from 0, so the first grant for a source
                // stores its own gigaBytes.
                aggregatedBytesPerSource.put(
                    grant.grantSource,
                    (aggregatedBytesPerSource.containsKey(grant.grantSource) ?
                        (long)aggregatedBytesPerSource.get(grant.grantSource) :
                        0) +
                    grant.gigaBytes);
            }
            ImmutableList.Builder props = ImmutableList.builder();
            Iterator sources = ((Iterable)aggregatedBytesPerSource.entries()).iterator();
            while (sources.hasNext()) {
                SparseArray.Entry source = (SparseArray.Entry)sources.next();
                int key = source.key;
                long value = (long)source.value;
                // Each row carries a size label, a source label and a cost label; the cost label
                // may be null.
                props.add(new StorageBreakdownItemBinder.ItemViewProps(
                    StorageBreakdownViewPropsSelector.sizeLabel(value),
                    StorageBreakdownViewPropsSelector.sourceLabel(
                        key),
                    costLabel(key)));
            }
            return props.build();
        }

        private static String sizeLabel(long gigaBytes) {
            // Totals of 1000 or more show the unlimited label instead of a number: 1200 shows as
            // unlimited, while 999 shows the formatted amount.
            if (gigaBytes >= 1000) {
                return CaptureStrings.getString("IAP_StorageUnlimited");
            } else {
                return CaptureStrings.formatString(
                    "Storage_Breakdown_AmountLabel",
                    gigaBytes);
            }
        }

        /**
         * Looks up the localized string for the key that matches this source.
         */
        private static String sourceLabel(int grantSource) {
            return CaptureStrings.getString(
                StorageBreakdownViewPropsSelector.sourceKey(grantSource));
        }

        private static String sourceKey(int grantSource) {
            // Any source outside 1 to 8 gets a null key.
            switch (grantSource) {
                case 1:
                    return "Storage_Breakdown_SourceApple";
                case 2:
                    return "Storage_Breakdown_SourceAndroid";
                case 3:
                    return "Storage_Breakdown_SourceCapture";
                case 4:
                    return "Storage_Breakdown_SourceB2B";
                case 5:
                    return "Storage_Breakdown_SourceOther";
                case 6:
                    return "Storage_Breakdown_SourceWeb";
                case 7:
                    return "Storage_Breakdown_SourceConnect";
                case 8:
                    return "Storage_Breakdown_SourceCustomerSupport";
                default:
                    return null;
            }
        }

        /**
         * Only sources 3 and 8, which have the Capture and customer-support keys above, get the
         * free label. All other sources get null, which the item binder passes to the view
         * unchanged.
         */
        private String costLabel(int grantSource) {
            if (grantSource == 3 ||
                grantSource == 8) {
                return CaptureStrings.getString("Storage_Breakdown_CostFree");
            } else {
                return null;
            }
        }
    }

    /**
     * Each row view gets a new item binder with no remembered props, so its first bind sets all
     * three labels.
     */
    @Override
    public StorageBreakdownItemBinder createItemBinder(
        StorageBreakdownItemView itemView)
    {
        return new StorageBreakdownItemBinder(itemView);
    }
}
