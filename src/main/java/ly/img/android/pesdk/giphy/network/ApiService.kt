/*
 * Builds one shared Retrofit instance for the Giphy base URL. It converts responses with Gson and
 * uses an OkHttp client whose connect, read and write timeouts are each 30 seconds.
 */
package ly.img.android.pesdk.giphy.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {
    private const val GIPHY_URL = "https://api.giphy.com/"
    const val TIME_OUT_SECONDS = 30L
    const val PAGINATION_LIMIT = 20

    private val client : OkHttpClient.Builder = OkHttpClient.Builder().connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS).readTimeout(
        TIME_OUT_SECONDS, TimeUnit.SECONDS).writeTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)

    /**
     * Created once, when the object is first accessed; the client is built from the builder at
     * this point.
     */
    val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(GIPHY_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()

}
