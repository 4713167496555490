/*
 * Feeds a sectioned fast scroller from two inputs: a root node whose entries are per-year nodes,
 * and a parallel list of trip arrays indexed by year. Until setGroupsAndTrips is called, or for an
 * index past the end, getTrips returns a new empty SparseArray and getItemCount returns 0.
 */
package capture.app.photos;

import androidx.annotation.Nullable;

import capture.app.widget.sectioned.LocationAdapter;
import capture.lib.state.derived.FastScrollerLocationSelector.FastScrollerLocationNode;
import capture.lib.util.SparseArray;

import java.util.List;

public class FastScrollerLocationAdapter implements LocationAdapter {

    private FastScrollerLocationNode rootNode;
    private List<SparseArray> tripListsByYearIndex;

    public void setGroupsAndTrips(FastScrollerLocationNode rootNode, List<SparseArray> tripListsByYearIndex) {
        this.rootNode = rootNode;
        this.tripListsByYearIndex = tripListsByYearIndex;
    }

    @Nullable
    private FastScrollerLocationNode getYearNode(int yearIndex) {
        if (rootNode == null) {
            return null;
        }

        if (rootNode.isEmpty()) {
            return null;
        }

        if (yearIndex < rootNode.size()) {
            return rootNode.get(yearIndex);
        }

        return null;
    }

    @Override
    public SparseArray getTrips(int group) {
        // A fresh empty array is built on every call, so a caller that changes it never affects
        // later results.
        SparseArray placeholder = new SparseArray();
        if (tripListsByYearIndex == null) {
            return placeholder;
        }

        // For example, with three years set, group 2 returns the last array and group 3 falls
        // through to the empty placeholder.
        if (tripListsByYearIndex.size() > group) {
            return tripListsByYearIndex.get(group);
        }

        return placeholder;
    }

    @Override
    public int getItemCount(int yearIndex) {
        FastScrollerLocationNode yearNode = getYearNode(yearIndex);
        if (yearNode == null) {
            return 0;
        }

        return yearNode.size();
    }
}
