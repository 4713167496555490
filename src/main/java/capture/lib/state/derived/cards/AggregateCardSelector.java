/*
 * Groups non-deleted cards first by card type, then by an aggregate key chosen per type, and sorts
 * each group newest first. aggregatingSelector builds the nested maps from the card list.
 * aggregateCardSelector then maps each per-type map to a copy whose lists are sorted by descending
 * modification time.
 */
package capture.lib.state.derived.cards;

import capture.lib.objectstore.objects.CardObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SparseArrayMappingSelector;
import capture.lib.util.SparseArray;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;

class AggregateCardSelector {
    /**
     * The arguments to Double.compare are swapped so that larger modification times sort first.
     */
    private final static Ordering ORDERING_CARDS = new Ordering<CardObject>() {
        public int compare(CardObject a,CardObject b) { return Double.compare(b.modificationTime,a.modificationTime); }
    };

    private final static Selector aggregatingSelector = new MappingSelector<List<CardObject>, SparseArray<SparseArray<List<CardObject>>>>(NonDeletedCardSelector.selector) {
        @Override public SparseArray<SparseArray<List<CardObject>>> map(List<CardObject> cards) {

            // The nested maps are built mutably here; the next selector replaces each list with a
            // sorted immutable copy.
            SparseArray<SparseArray<List<CardObject>>> cardsByType = new SparseArray<>();
            for (CardObject card : cards) {
                SparseArray<List<CardObject>> cardsByParent = cardsByType.get(card.cardType);
                if (cardsByParent == null) {
                    cardsByParent = new SparseArray<>();
                    cardsByType.put(card.cardType,cardsByParent);
                }
                // Cards of one type that share a key land in one list; e.g. two type-302 cards
                // with the same albumId share a list, while default-type cards key on their own id
                // and stay alone.
                long aggregateParent = getAggregateParent(card);
                List<CardObject> list = cardsByParent.get(aggregateParent);
                if (list == null) {
                    list = new ArrayList<>();
                    cardsByParent.put(aggregateParent,list);
                }
                list.add(card);
            }
            return cardsByType;
        }

    };
    public final static Selector<SparseArray<SparseArray<List<CardObject>>>> aggregateCardSelector = new SparseArrayMappingSelector<SparseArray<List<CardObject>>,SparseArray<List<CardObject>>>(aggregatingSelector) {
        @Override protected SparseArray<List<CardObject>> map(int cardType,SparseArray<List<CardObject>> parentedCards) {
            SparseArray.Builder<List<CardObject>> sortedAggregates = SparseArray.builder();
            for (SparseArray.Entry<List<CardObject>> entry : parentedCards.entries()) {
                // Keys are kept as they are; only each list is replaced by a sorted immutable
                // copy.
                sortedAggregates.put(entry.key,ORDERING_CARDS.immutableSortedCopy(entry.value));
            }
            return sortedAggregates.build();
        }
    };

    // Card types 108, 502, 504 and 506 group by parent, 302 and 306 by album, all others stand alone
    private static long getAggregateParent(CardObject card) {
        switch (card.cardType) {
            case 108:
            case 502:
            case 504:
            case 506:
                return card.parent;
            case 302:
            case 306:
                return card.albumId;
            default:
                return card.id;
        }
    }
}
