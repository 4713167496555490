/*
 * DrawableState holds a list of Android view-state attribute IDs, writes it to and reads it from a
 * Parcel as one int array, and picks the candidate that best fits a wanted state. The companion
 * fills a name-to-ID map once, at class load, by reflecting over every framework attribute whose
 * name starts with "state_".
 */
package ly.img.android.pesdk.backend.model.constant

import android.R
import android.os.Parcel
import android.os.Parcelable
import android.util.StateSet

/**
 * Drawable State
 */
class DrawableState : Parcelable {
  val stateList: IntArray

  constructor(vararg array: Int) {
    stateList = array
  }

  constructor(array: Array<Int>) {
    stateList = array.toIntArray()
  }

  constructor(parcel: Parcel) {
    stateList = parcel.createIntArray()!!
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeIntArray(stateList)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val androidStates = HashMap<String, Int>()

    init {
      for (keyMap in R.attr::class.java.fields) {
        if (keyMap.name.startsWith("state_")) {
          androidStates[keyMap.name] = keyMap.getInt(null)
        }
      }
    }

    @JvmStatic
    fun findBestMatch(state: DrawableState, available: Array<DrawableState>): DrawableState? {
      return findBestMatch(state.stateList, available)
    }

    @JvmStatic
    fun findBestMatch(state: IntArray, available: Array<DrawableState>): DrawableState? {
      var result: DrawableState? = null
      // Starting at -1 lets a match scoring 0, such as an empty list, still be taken; the strict
      // comparison below keeps the earlier entry on ties, and null is returned when nothing
      // matches.
      var resultScore = -1

      // A matching entry replaces the result only if it names more of the wanted states, so the most specific match wins.
      // The inner loop counts the wanted states the entry names.
      for (possibility in available) {
        if (StateSet.stateSetMatches(possibility.stateList, state)) {
          var score = 0
          // Counting stops at the first entry absent from the wanted states, such as a negated ID;
          // for wanted {pressed}, [pressed] scores 1 and [] scores 0.
          loop@ for (androidState in possibility.stateList) {
            for (wantedState in state) {
              if (wantedState == androidState) {
                score++
                continue@loop
              }
            }
            break
          }
          if (score > resultScore) {
            resultScore = score
            result = possibility
          }
        }
      }

      return result
    }

    @JvmField
    val CREATOR = object : Parcelable.Creator<DrawableState> {
      override fun newArray(size: Int): Array<DrawableState?> = arrayOfNulls(size)
      override fun createFromParcel(parcel: Parcel): DrawableState = DrawableState(parcel)
    }
  }
}
