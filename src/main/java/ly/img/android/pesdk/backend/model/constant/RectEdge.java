package ly.img.android.pesdk.backend.model.constant;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * Helper class for simple get {@link ly.img.android.pesdk.backend.model.constant.RectEdge}'s information from a rect
 */
public enum RectEdge {
  /**
   * The top left.
   */
  TOP_LEFT {
    // For each corner, opposite() returns the diagonal corner. The vertical neighbour shares the
    // same left or right side, and the horizontal neighbour shares the same top or bottom side.
    @Override
    public RectEdge opposite() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_RIGHT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }
  },
  /**
   * The top.
   */
  TOP   {
    // On a side, the vertical neighbour is LEFT and the horizontal neighbour is RIGHT. Side
    // handles sit at the midpoint of their side, so the centre supplies the free coordinate.
    @Override
    public RectEdge opposite() {
      return BOTTOM;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }
  },
  /**
   * The left.
   */
  LEFT {
    // On LEFT and RIGHT, verticalNeighborEdge is TOP and horizontalNeighborEdge is BOTTOM. This is
    // the opposite pattern from the one used for TOP and BOTTOM.
    @Override
    public RectEdge opposite() {
      return RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }
  },
  /**
   * The right.
   */
  RIGHT {
    @Override
    public RectEdge opposite() {
      return LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }
  },
  /**
   * The bottom.
   */
  BOTTOM {
    @Override
    public RectEdge opposite() {
      return TOP;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }
  },
  /**
   * The top right.
   */
  TOP_RIGHT {
    @Override
    public RectEdge opposite() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_LEFT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }
  },
  /**
   * The bottom right.
   */
  BOTTOM_RIGHT {
    @Override
    public RectEdge opposite() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_RIGHT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_LEFT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }
  },
  /**
   * The bottom left.
   */
  BOTTOM_LEFT {
    @Override
    public RectEdge opposite() {
      return TOP_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_RIGHT;
    }

    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }
  };

  /**
   * The constant EDGES.
   */
  public static final RectEdge[] EDGES = new RectEdge[]{TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT};

  /**
   * The constant SIDES.
   */
  public static final RectEdge[] SIDES = new RectEdge[]{TOP, LEFT, RIGHT, BOTTOM};
  /**
   * The constant EDGES_AND_SIDES.
   */
  public static final RectEdge[] EDGES_AND_SIDES = new RectEdge[]{
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_RIGHT,
      BOTTOM_LEFT,

      TOP,
      LEFT,
      RIGHT,
      BOTTOM
  };

  /**
   * The Edges and horizontal sides.
   */
  public static final RectEdge[] EDGES_AND_HORIZONTAL_SIDES = new RectEdge[]{
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_RIGHT,
      BOTTOM_LEFT,

      LEFT,
      RIGHT,
  };

  /**
   * Gets pos.
   *
   * @param rect the rect
   * @return the pos
   */
  public final float[] getPos(MultiRect rect) {
    // This allocates a new two element array on every call. The overload that takes an out array
    // can be used in hot paths to avoid that.
    return new float[]{getPosX(rect), getPosY(rect)};
  }

  /**
   * Gets pos.
   *
   * @param rect the rect
   * @param out  the out
   * @return the pos
   */
  public float[] getPos(MultiRect rect, float[] out) {
    // The out array needs at least two slots. Index 0 receives x, index 1 receives y, and any
    // further slots are left unchanged.
    out[0] = getPosX(rect);
    out[1] = getPosY(rect);
    return out;
  }

  /**
   * Set pos.
   *
   * @param rect the rect
   * @param x    the x
   * @param y    the y
   */
  public void setPos(MultiRect rect, float x, float y) {
    // The actual move is delegated to the rect, which decides how this edge's coordinates change.
    rect.setEdgePos(this, x, y);

  }

  /**
   * Opposite {@link android.graphics.RectF} edge.
   *
   * @return the opposite edge.
   */
  public abstract RectEdge opposite();

  /**
   * Gets vertical neighbor edge.
   *
   * @return the vertical neighbor edge
   */
  public abstract RectEdge verticalNeighborEdge();

  /**
   * Gets horizontal neighbor edge.
   *
   * @return the horizontal neighbor edge
   */
  public abstract RectEdge horizontalNeighborEdge();

  /**
   * Gets pos x.
   *
   * @param rect the rect
   * @return the pos x
   */
  public abstract float getPosX(MultiRect rect);

  /**
   * Gets pos y.
   *
   * @param rect the rect
   * @return the pos y
   */
  public abstract float getPosY(MultiRect rect);
}
