/*
 * Creates the GiphyEndpoints implementation from the shared Retrofit instance the first time it is
 * accessed.
 */
package ly.img.android.pesdk.giphy.network

object GiphyAPI {
    val retrofitApiService: GiphyEndpoints by lazy {
        ApiService.retrofit.create(GiphyEndpoints::class.java)
    }
}
