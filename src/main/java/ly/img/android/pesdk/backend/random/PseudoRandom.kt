package ly.img.android.pesdk.backend.random

/**
 * This is a helper class for a pseudo random generator algorithm
 * - This version return always the same sequence for the same seed
 */
class PseudoRandom(override var seed: Long = System.nanoTime()) : SeedRandom {

    /**
     * Gets a random Float [0.0f, 1.0f)
     */
    fun nextFloat(): Float {
        // next() never exceeds MAX, so dividing by MAX + 1 keeps the result below 1.0.
        return next() / (MAX.toFloat() + 1)
    }

    /**
     * Gets the next random Int from the sequence
     */
    fun next(): Int {
        // Only the low 32 bits of the seed are used, so seeds that differ only in the high bits
        // give the same sequence.
        val seedInt = seed.toInt()

        // Schrage's method for seed * 16807 mod MAX, which keeps the product from overflowing Int;
        // SEED_DIVIDER is the quotient and SEED_HIGH_MULTIPLY the remainder of MAX / 16807.
        var result = SEED_LOW_MULTIPLY * (seedInt % SEED_DIVIDER) - SEED_HIGH_MULTIPLY * (seedInt / SEED_DIVIDER)

        // A nonpositive result is brought back into range by adding MAX, which keeps the sequence
        // positive.
        if (result <= 0) {
            result += MAX
        }

        if (result == -1) {
            result = MAX - 1
        }

        seed = result.toLong()

        return result
    }

    /**
     * Gets the next random Int from the sequence and the apply modulo on the result
     */
    fun next(bound: Int): Int {
        return next() % bound
    }

    /**
     * Gets the next random Int and convert to Bool
     */
    fun nextBool(): Boolean {
        return next() % 2 == 0
    }

    /**
     * Gets a random value from [range]
     */
    fun next(range: IntRange): Int {
        return next(range.first, range.last)
    }

    /**
     * Gets a random value from [from..to]
     */
    fun next(from: Int = 0, to: Int): Int {
        // Both ends are included: from 2 to 4 gives bound 3, so the results are 2, 3 or 4.
        return next(to - from + 1) + from
    }

    /**
     * Gets a random value from an Array with min range of 0
     */
    fun <T> pickNext(from: Array<T>): T {
        return from[next(from.size)]
    }

    /**
     * Gets a random value from a List with min range of 0
     */
    fun <T> pickNext(from: List<T>): T {
        return from[next(from.size)]
    }

    companion object {
        const val MAX = Int.MAX_VALUE
        const val SEED_DIVIDER = MAX / 16807
        const val SEED_LOW_MULTIPLY = 16807
        const val SEED_HIGH_MULTIPLY = MAX % 16807
    }
}
