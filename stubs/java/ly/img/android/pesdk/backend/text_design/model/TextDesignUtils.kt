// Stand-in for the editor SDK's missing part (backend.text_design.model.TextDesignUtils): scales two
// boxes, keeping their aspects, so that together they fill a width or a height.
package ly.img.android.pesdk.backend.text_design.model

object TextDesignUtils {
  /** Width over height; an empty box has none and takes no room. */
  private fun ratio(a: Float, b: Float) = if (b == 0f) 0f else a / b

  /**
   * The two boxes side by side at one height, together [width] wide: width1, height, width2, height.
   * For example, a 100x50 and a 50x50 box in 300 give 200x100 and 100x100.
   */
  @JvmStatic
  fun fitTwoInWidth(width: Float, width1: Float, height1: Float, width2: Float, height2: Float): FloatArray {
    val aspectSum = ratio(width1, height1) + ratio(width2, height2)
    val height = if (aspectSum == 0f) 0f else width / aspectSum
    return floatArrayOf(ratio(width1, height1) * height, height, ratio(width2, height2) * height, height)
  }

  /** The two boxes stacked at one width, together [height] high: width, height1, width, height2. */
  @JvmStatic
  fun fitTwoInHeight(height: Float, width1: Float, height1: Float, width2: Float, height2: Float): FloatArray {
    val ratioSum = ratio(height1, width1) + ratio(height2, width2)
    val width = if (ratioSum == 0f) 0f else height / ratioSum
    return floatArrayOf(width, ratio(height1, width1) * width, width, ratio(height2, width2) * width)
  }
}
