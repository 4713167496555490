/*
 * Keeps cell positions in append order, each pairing a y coordinate with a SectionedIndex, and
 * clears them all at once. The first and last entries give the range of indices held.
 */
package capture.app.widget;

import capture.app.widget.sectioned.SectionedIndex;

import java.util.ArrayList;

public class SectionedCellPositionData {
  private ArrayList<CellPositionInfo> positionData = new ArrayList<CellPositionInfo>();

  public void addCellInfo(CellPositionInfo data) {
    positionData.add(data);
  }

  public void clear() {
    positionData.clear();
  }

  public int size() {
    return positionData.size();
  }

  public SectionedIndex getFirstSectionedIndex() {
    // On an empty list a fresh SectionedIndex(0,0) is returned rather than null, for both first
    // and last.
    if (size() == 0) return new SectionedIndex(0,0);
    return positionData.get(0).index;
  }

  public SectionedIndex getLastSectionedIndex() {
    if (size() == 0) return new SectionedIndex(0,0);
    return positionData.get(size()-1).index;
  }

  public static class CellPositionInfo {

    private int yPosition;
    private SectionedIndex index;

    public CellPositionInfo(int yPosition, SectionedIndex index) {
      this.yPosition = yPosition;
      this.index = index;
    }

    public int getYPosition() {
      return yPosition;
    }

    public SectionedIndex getIndex() {
      return index;
    }
  }

  /**
   * Returns the live list itself, so callers' changes affect this object.
   */
  public ArrayList<CellPositionInfo> getPositionData() {
    return positionData;
  }


}
