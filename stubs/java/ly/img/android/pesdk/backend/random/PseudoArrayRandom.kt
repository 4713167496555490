// Stand-in for the editor SDK's missing part (backend.random.PseudoArrayRandom): picks seeded random
// items of an array, like PseudoListRandom does for lists.
package ly.img.android.pesdk.backend.random

class PseudoArrayRandom<T>(var array: () -> Array<T>) : SeedRandom {

  val pseudoRandom: PseudoRandom = PseudoRandom()

  override var seed: Long
    get() = pseudoRandom.seed
    set(value) {
      pseudoRandom.seed = value
    }

  fun get(): T = pseudoRandom.pickNext(array())
}
