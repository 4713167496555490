package ly.img.android.pesdk.backend.random

/**
 * This class allows to select from a list a random item based on the [PseudoRandom] algo.
 *
 * @param list is function that will provide the list for the [get] call
 */
class PseudoListRandom<T>(var list: () -> List<T>) : SeedRandom {

    val pseudoRandom: PseudoRandom = PseudoRandom()

    override var seed: Long
        get() = pseudoRandom.seed
        set(value) {
            pseudoRandom.seed = value
        }

    /**
     * Gets a random value [T] from a list
     */
    fun get(): T {
        // The list is fetched again on every call, so it can change between calls; an empty list
        // makes the index lookup throw.
        return pseudoRandom.pickNext(list())
    }
}
