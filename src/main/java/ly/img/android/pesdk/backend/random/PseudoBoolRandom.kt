package ly.img.android.pesdk.backend.random

/**
 * This is a bool version of [PseudoRandom]
 * It also toLerate a bit of setup
 */
class PseudoBoolRandom(val falseChance: Int = 1, val trueChance: Int = 1) : SeedRandom {

    val pseudoRandom: PseudoRandom = PseudoRandom()

    override var seed: Long
        get() = pseudoRandom.seed
        set(value) {
            pseudoRandom.seed = value
        }

    /**
     * Comes down to [PseudoRandom.next] with a bound of [falseChance] + [trueChance] and the result will be split into two parts:
     * - [true] = result >= [falseChance]
     * - [false] = result < [falseChance]
     * That means if you set it up to default ([falseChance] = 1, [trueChance] = 1) there is a 50/50 chance.
     *
     * @return a [Boolean] value based on the [PseudoRandom] algo. And the setup
     */
    fun get(): Boolean {
        // Draws a value in 0 until falseChance + trueChance, and the first falseChance values mean
        // false; with falseChance 1 and trueChance 3, true comes up three times in four. The sum
        // must be positive.
        return pseudoRandom.next(falseChance + trueChance) >= falseChance
    }
}
