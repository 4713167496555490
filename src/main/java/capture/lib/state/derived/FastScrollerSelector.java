/*
 * Turns a file grouping into a two-level tree for the fast scroller: a root keyed 0, one node per
 * year key from FileGrouping.toYearKey, and under each year one node per group key. Groups are
 * visited in iterGroups order, so years and months keep the order in which they are first seen,
 * and a repeated group key adds no second node.
 */
package capture.lib.state.derived;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;

import java.util.ArrayList;

public final class FastScrollerSelector extends MappingSelector {

  public FastScrollerSelector(Selector selector) {
    super(selector);
  }

  @Override
  public Object map(Object fileGrouping) {
    return map((FileGrouping.Grouping) fileGrouping);
  }

  public FastScrollerNode map(FileGrouping.Grouping fileGrouping) {
    final FastScrollerNode rootNode = new FastScrollerNode(0);

    for (FileGrouping.Group group : fileGrouping.iterGroups()) {
      final int yearKey = FileGrouping.toYearKey(group.key);
      rootNode.getOrCreateSubNode(yearKey).getOrCreateSubNode(group.key);
    }
    return rootNode;
  }

  public static class FastScrollerNode extends ArrayList<FastScrollerNode> implements Identifiable {
    public final int key;
    public final SparseArray subNodesByKey = new SparseArray();

    public FastScrollerNode(int key) {
      this.key = key;
    }

    @Override
    public long getId() {
      return key;
    }

    /**
     * subNodesByKey mirrors the list contents, so lookups by key need no scan and each key is
     * added only once.
     */
    FastScrollerNode getOrCreateSubNode(int key) {
      final FastScrollerNode subNode = (FastScrollerNode)subNodesByKey.get(key);
      if (subNode != null) {
        return subNode;
      } else {
        final FastScrollerNode newSubNode = new FastScrollerNode(key);
        add(newSubNode);
        subNodesByKey.put(key, newSubNode);
        return newSubNode;
      }
    }
  }

}
