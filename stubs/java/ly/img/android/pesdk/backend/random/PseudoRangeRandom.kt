// Stand-in for the editor SDK's missing part (backend.random.PseudoRangeRandom): seeded random numbers
// of a range, both ends included.
package ly.img.android.pesdk.backend.random

class PseudoRangeRandom(var range: () -> IntRange) : SeedRandom {

  val pseudoRandom: PseudoRandom = PseudoRandom()

  override var seed: Long
    get() = pseudoRandom.seed
    set(value) {
      pseudoRandom.seed = value
    }

  fun get(): Int = pseudoRandom.next(range())
}
