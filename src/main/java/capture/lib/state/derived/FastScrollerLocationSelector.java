/*
 * Builds a two-level tree for a fast scroller that shows trips. Under a root keyed "0" there is
 * one node per year, and each year holds one node per year-month key plus one location node for
 * each trip in that month; a location node's string key packs the trip name, year-month key, start
 * time, end time and photo count. map walks the year/month tree from FastScrollerSelector in step
 * with a trip list indexed by year position, then counts each month's entries so lookups can
 * single out months with one entry. The query methods run on the root: they map a timestamp to an
 * entry id, find a node's next sibling in the same month, or find a node or its section/row by id.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.util.SparseArray;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastScrollerLocationSelector extends MappingSelector2 {

  public FastScrollerLocationSelector(Selector nodeSelector, Selector tripListSelector) {
    super(nodeSelector, tripListSelector);
  }

  /**
   * tripList runs parallel to fastScrollerNode: entry i holds the i-th year's trips, keyed by the
   * month's position j within that year, not by its year-month key. Years past the end of tripList
   * get month nodes but no trips.
   */
  public FastScrollerLocationNode map( FastScrollerSelector.FastScrollerNode fastScrollerNode,  List<SparseArray> tripList) {
    FastScrollerLocationNode root= FastScrollerLocationNode.newRootLocationNode();
    for (int i=0;i<fastScrollerNode.size();i++)
    {
      int year=fastScrollerNode.get(i).key;
      for (int j = 0; j < fastScrollerNode.get(i).size(); j++)
      {
        int yearMonthKey=fastScrollerNode.get(i).get(j).key;

        // The month node is created before that month's trips, so within a year node each month
        // precedes its own trip nodes in insertion order.
        root.getOrCreateSubNode(Integer.toString(year)).getOrCreateSubNode(Integer.toString(yearMonthKey));
        if (i<tripList.size()&&tripList.get(i).containsKey(j)) {
          for (TripObject t : (List<TripObject>) tripList.get(i).get(j))
          {
            // Commas in the name become spaces because ParseCombinedKey splits on commas and reads
            // its five fields by position. Two trips with identical fields produce the same key
            // and collapse into one node.
            String key=t.name.replace(",", " ") +","+ yearMonthKey +","+ t.startTime +","+ t.endTime +","+ t.photoCount;
            root.getOrCreateSubNode(Integer.toString(year)).getOrCreateSubNode(key);
          }
        }
      }
    }
    // Must run after the tree is complete. getNodeIdFromRootWithTimestamp reads these counts and
    // returns -1 on a same-month match if they were never built.
    root.calcItemsSizeOfLocationNodeFromRoot();
    return root;
  }

  /**
   * Each node is both an ordered child list (its ArrayList contents) and a key map.
   * getOrCreateSubNode keeps the two in step, so children keep insertion order and each key
   * appears once.
   */
  public static class FastScrollerLocationNode extends ArrayList<FastScrollerLocationNode> {
    public final String key;
    public  final Map<String, FastScrollerLocationNode> subNodesByKey = new HashMap<String, FastScrollerLocationNode>();
    /**
     * Maps each year-month key to the number of that month's entries across all year nodes: the
     * month node itself plus one per distinct trip.
     */
    private SparseArray itemsSizeWithYearMonthKey;

    public FastScrollerLocationNode(String key) {
      this.key = key;
    }

    // calculate item size of each location node inside root
    public void calcItemsSizeOfLocationNodeFromRoot()
    {
      // Rebuilt from scratch on each call by counting every grandchild of this node under its
      // parsed year-month key; for example, a month with two trips counts 3.
      itemsSizeWithYearMonthKey=new SparseArray();
      for (int i=0;i<this.size();i++)
      {
        FastScrollerLocationNode n=this.get(i);
        for (int j = 0; j < n.size(); j++)
        {
          FastScrollerLocationNode p=n.get(j);
          int k=p.parseKeyToYearMonthKey();
          if (itemsSizeWithYearMonthKey.containsKey(k))
            itemsSizeWithYearMonthKey.put(k,(int)itemsSizeWithYearMonthKey.get(k)+1);
          else itemsSizeWithYearMonthKey.put(k,1);
        }

      }
    }

    public static FastScrollerLocationNode newRootLocationNode() {
      // The key "0" marks the root; isRootNode, and the lookups that refuse to run on a non-root,
      // test for it.
      return new FastScrollerLocationNode("0");
    }

    public boolean isRootNode() {
      return key.equals("0");
    }

    FastScrollerLocationNode getOrCreateSubNode(String key) {
      final FastScrollerLocationNode subNode = subNodesByKey.get(key);
      if (subNode != null) {
        return subNode;
      } else {
        final FastScrollerLocationNode newSubNode = new FastScrollerLocationNode(key);
        add(newSubNode);
        subNodesByKey.put(key, newSubNode);
        return newSubNode;
      }
    }

    // for non-location node only
    private List<FastScrollerLocationNode> getNodesFromRootNodeWithYearKey(String yearKey) {
      List<FastScrollerLocationNode> res = new ArrayList<FastScrollerLocationNode>();
      // Only a key that parses to a multiple of 10000 is taken as a year key; any other key,
      // including a combined location key, yields an empty list. Otherwise the result is the year
      // node's children in insertion order.
      if (Ints.tryParse(yearKey) != null && Ints.tryParse(yearKey) % 10000 == 0) {
        FastScrollerLocationNode year_node = this.subNodesByKey.get(yearKey);
        if (year_node != null)
          res.addAll(year_node);
      }
      return res;
    }

    // return the ID of the node which matches the year-month of the timestamp
    @ObjectiveCName("getNodeIdFromRootWithTimestamp:")
    public long getNodeIdFromRootWithTimestamp(long timestamp) {
      int yearMonthKey = FileGrouping.timestampToYearMonthKey(timestamp);

      if (this.size() > 0) {
        // if timestamp > the min value of the top-level's first child node, then return the first child node
        FastScrollerLocationNode firstNode = this.get(0);
        if (firstNode.size() > 0) {
          FastScrollerLocationNode firstChildNode = firstNode.get(0);
          // These shortcuts, and the scan below, treat the children as ordered from the largest
          // year-month key to the smallest, so a month after the first child or before the last
          // child is clamped to that end.
          if (yearMonthKey > firstChildNode.parseKeyToYearMonthKey()) {
            return firstChildNode.parseKeyToID();
          }
        }
        // if timestamp < the max value of the top-level's last child node, then return the last child node
        FastScrollerLocationNode lastNode = this.get(this.size() - 1);
        if (lastNode.size() > 0) {
          FastScrollerLocationNode lastChildNode = lastNode.get(lastNode.size() - 1);
          if (yearMonthKey < lastChildNode.parseKeyToYearMonthKey()) {
            return lastChildNode.parseKeyToID();
          }
        }
      }

      // search through all nodes to find the correct node
      for (int i = 0; i < this.size(); i++) {
        FastScrollerLocationNode n = this.get(i);
        for (int j = 0; j < n.size(); j++) {
          FastScrollerLocationNode p = n.get(j);
          // The first node whose month is at or before the target month wins. A strictly earlier
          // month returns at once, while a node in the same month goes through the checks below.
          if (p.parseKeyToYearMonthKey() <= yearMonthKey)
          {
            // if they have same yearMonth, check the timestamp against the end times of this node
            // and the next node within the month; otherwise keep searching.
            // else the node's yearMonth is smaller than the timestamp's, so return this node's ID.
            if (p.parseKeyToYearMonthKey() == yearMonthKey)
            {
              // With a single entry, or a single trip, in this month there is nothing to choose
              // between, so its id is returned directly.
              if (itemsSizeWithYearMonthKey == null) {
                return -1;
              } else {
                // The counts include the month node, so 1 means the month has no trips, and 2
                // means exactly one trip. For example, a month with a single trip counts 2, and on
                // reaching that trip its id is returned.
                if ((int) itemsSizeWithYearMonthKey.get(yearMonthKey) == 1)
                  return p.parseKeyToID();
                if ((int) itemsSizeWithYearMonthKey.get(yearMonthKey) == 2 && p.isLocationNode())
                  return p.parseKeyToID();

              }
              // The checks below choose a trip by end time. A trip is returned once the timestamp
              // is at or past the next trip's end time, or, when it is the month's last trip,
              // while the timestamp is before its own end time; any other case moves on.
              FastScrollerLocationNode nextNodeWithinMonth=p.getNextNodeWithinMonthFromRoot(this);
              if (p.isLocationNode()
                      && nextNodeWithinMonth!= null
                      && timestamp>=nextNodeWithinMonth.parseKeyToEndTimestamp())
                return p.parseKeyToID();
              if (p.isLocationNode()
                      && nextNodeWithinMonth== null
                      && timestamp< p.parseKeyToEndTimestamp())
                return p.parseKeyToID();

              if (p.isLocationNode()
                      && nextNodeWithinMonth!=null
                      && timestamp < p.parseKeyToEndTimestamp()
                      && timestamp >=nextNodeWithinMonth.parseKeyToEndTimestamp()
                      )
                return p.parseKeyToID();

              // A same-month month node, or a trip that fails the checks, is skipped. The scan may
              // then reach an earlier month and return it, or end at -1.
              continue;
            }

            return p.parseKeyToID();
          }
        }
      }
      // Reached when the root is empty or no entry's year-month is at or before the target.
      return -1;
    }

    // return next location node which has the same year-month
    @ObjectiveCName("getNextNodeWithinMonthFromRoot:")
    public FastScrollerLocationNode getNextNodeWithinMonthFromRoot(FastScrollerLocationNode rootLocationNode) {
      FastScrollerLocationNode res = null;
      int matchIndex = -1;
      int yearMonth = this.parseKeyToYearMonthKey();
      // Searches the year node derived from this node's year-month key, finds this node by exact
      // key, and takes its next sibling only if that sibling has the same year-month. So for a
      // month node followed by its first trip, the trip is returned.
      int year = FileGrouping.toYearKey(yearMonth);
      List<FastScrollerLocationNode> nodes = rootLocationNode.getNodesFromRootNodeWithYearKey(String.valueOf(year));

      for (int i = 0; i < nodes.size(); i++)
      {
        if (nodes.get(i).key.equals(this.key)) {
          matchIndex = i;
          break;
        }
      }
      if (matchIndex >-1 && matchIndex + 1 < nodes.size()) {
        res = nodes.get(matchIndex + 1);
        if (res.parseKeyToYearMonthKey() != yearMonth)
          res = null;
      }
      return res;
    }

    // return location node by ID
    @ObjectiveCName("getLocationNodeByIdFromRoot:")
    FastScrollerLocationNode getLocationNodeByIdFromRoot(long ID) {
      // Only a root searches; any other node returns null. A location node's id is its end time,
      // so when ids repeat the first match in tree order wins.
      if (this.isRootNode())
      {
        for (int i=0;i<this.size();i++)
        {
          FastScrollerLocationNode n=this.get(i);
          for (int j = 0; j < n.size(); j++)
          {
            FastScrollerLocationNode p=n.get(j);
            if (p.parseKeyToID() == ID)
              return p;
          }
        }
      }
      return null;
    }

    // get indexpath of location node by id
    @ObjectiveCName("getIndexPathByIdFromRoot:")
    public IndexPath getIndexPathByIdFromRoot(long ID) {
      // Section is the year node's index under the root and row the entry's index within that
      // year. The result is null when no entry has that id or when this node is not the root.
      if (this.isRootNode())
      {
        int section =-1;
        int row = -1;
        for (int i=0;i<this.size();i++)
        {
          FastScrollerLocationNode n = this.get(i);
          for (int j = 0; j < n.size(); j++)
          {

            if (n.get(j).parseKeyToID() == ID)
            {
              section=i;
              row=j;
              break;
            }

          }
          if (section!=-1) break;
        }

        if (section!=-1)
          return new IndexPath(section,row);
        else
          return null;

      }
      return null;
    }
    // location node if key is in the form "location,yearMonthKey,startTime,endTime,photoCount"
    public boolean isLocationNode(){
      // A key that does not parse as an int is treated as a combined location key, while a numeric
      // year-month key marks a plain month node.
      return  this.parseKeyToInt()==null;
    }

    public Integer parseKeyToInt()
    {
      return Ints.tryParse(this.key);
    }

    private Long parseKeyToLong()
    {
      return Longs.tryParse(this.key);
    }

    /**
     * A location node's id is its end time truncated to a long, so two trips that end at the same
     * time share an id; other nodes use their numeric key.
     */
    public long parseKeyToID()
    {
      if (isLocationNode())
        return new ParseCombinedKey(this.key).endTime.longValue();
      else
        return parseKeyToLong();
    }

    public String parseKeyToLocation()
    {
        return new ParseCombinedKey(this.key).location;
    }

    public int parseKeyToYearMonthKey()
    {
      if (isLocationNode())
      {
        ParseCombinedKey p=new ParseCombinedKey(this.key);
        if (p.monthKey==null)
          Logger.error("erroneous FastScrollerLocationNode combined key "+this.key);
        return p.monthKey;
      }

      else
        return parseKeyToInt();
    }

    public double parseKeyToEndTimestamp()
    {
      if (isLocationNode())
        return (new ParseCombinedKey(this.key)).endTime;
      else
        return parseKeyToInt();
    }

    public double parseKeyToStartTimestamp()
    {
      if (isLocationNode())
        return (new ParseCombinedKey(this.key)).startTime;
      else
        return parseKeyToInt();
    }

    public int parseKeyToPhotoCount()
    {
      return (new ParseCombinedKey(this.key)).photoCount;
    }

  }

  /**
   * Splits a combined location key on commas into five positional fields: location, month key,
   * start time, end time and photo count. Each number is parsed leniently, so one that cannot be
   * parsed becomes null. An all-digit key is logged instead and leaves every field null except
   * photoCount, which is 0.
   */
  private static class ParseCombinedKey
  {

      public final String location;
      public final Integer monthKey;// the month key of the all photos in this location
      public final Double startTime;// the start time of the all photos in this location
      public final Double endTime;// the end time of the all photos in this location
      public final Integer photoCount; //the number of photos in this location

      public ParseCombinedKey(String key)
      {
        if (Ints.tryParse(key)!=null) {
          Logger.error("wrong Combined key");
          this.location=null;
          this.monthKey =null;
          this.startTime=null;
          this.endTime=null;
          this.photoCount=0;
        }
        else
        {
          List<String> s = new ArrayList<String>(Arrays.asList(key.split(",")));
          this.location = s.get(0);
          this.monthKey = Ints.tryParse(s.get(1));
          this.startTime = Doubles.tryParse(s.get(2));
          this.endTime = Doubles.tryParse(s.get(3));
          this.photoCount = Ints.tryParse(s.get(4));
        }
      }

    }

  /**
   * Untyped entry point that casts the two selected values and forwards them to the typed map.
   */
  @Override
  public Object map(Object fastScrollerNode, Object tripList) {
    return map((FastScrollerSelector.FastScrollerNode) fastScrollerNode, (List) tripList);
  }

  /**
   * Row and section address an entry as getIndexPathByIdFromRoot builds them: section is the
   * year's index under the root and row is the entry's index within that year.
   */
  public static class IndexPath
  {
    public final int section;
    public final int row;

    public IndexPath(int s, int r)
    {
      section=s;
      row=r;
    }
  }
}
