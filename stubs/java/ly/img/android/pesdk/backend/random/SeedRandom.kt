// Stand-in for the editor SDK's missing part (backend.random.SeedRandom): a random source that can be
// seeded, so that a text design lays out the same way again for the same seed.
package ly.img.android.pesdk.backend.random

interface SeedRandom {
  var seed: Long
}
