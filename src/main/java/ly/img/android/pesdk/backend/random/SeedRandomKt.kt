/*
 * Registers a SeedRandom in a pool and returns it for chaining.
 */
package ly.img.android.pesdk.backend.random

import java.util.HashSet

infix fun <A : SeedRandom> A.alsoAddTo(pool: HashSet<SeedRandom>): A {
    pool.add(this)

    return this
}
