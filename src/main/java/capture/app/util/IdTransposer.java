package capture.app.util;

import android.util.SparseIntArray;
import android.view.View;

public class IdTransposer {

  /**
   * The map is static, so all instances share one mapping from layout ids to generated ids.
   */
  private static SparseIntArray transposedIds = new SparseIntArray();

  public int transposeId(View parent, int idOfViewInRoot) {
    View transposedChild = parent.findViewById(idOfViewInRoot);
    if (transposedChild == null) {
      // Could not find child with this id, it is not included in the children set. We can safely ignore it.
      return -1;
    }
    // -1 marks an id with no mapping yet. Later calls reuse the first generated id, so the same
    // layout id keeps a stable replacement.
    int alreadyTransposedId = transposedIds.get(idOfViewInRoot, -1);
    if (alreadyTransposedId == -1) {
      int newId = ViewUtil.generateViewId();
      transposedChild.setId(newId);
      transposedIds.put(idOfViewInRoot, newId);
      return newId;
    } else {
      transposedChild.setId(alreadyTransposedId);
      return alreadyTransposedId;
    }
  }

  /**
   * Reserves a generated id before any view exists. A later transposeId call for the same id will
   * apply it.
   */
  public int preTransposeId(int idOfViewInRoot) {
    int newId = ViewUtil.generateViewId();
    transposedIds.put(idOfViewInRoot, newId);
    return newId;
  }

  public int getTransposedId(int id) {
    // Ids with no mapping are returned unchanged.
    return transposedIds.get(id, id);
  }
}
