/*
 * Builds one shared Retrofit client on first use and exposes the two WeChat OAuth requests as
 * RxJava observables. Each request packs its arguments into a query map, turning null arguments
 * into empty strings. The request is made on the IO scheduler and the result is delivered on the
 * Android main thread. Nothing is sent until the returned observable is subscribed.
 */
package com.example.mapboss.net

import com.example.mapboss.net.converter.CustomGsonConverterFactory
import com.example.mapboss.net.response.AccessTokenInfo
import com.example.mapboss.net.response.WeChatUserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.HashMap

object WeChatHelperRetrofitManager {

    /**
     * Volatile, so a thread reading this outside the lock sees a fully built Retrofit once another
     * thread has stored it.
     */
    @Volatile
    private var instance: Retrofit? = null

    @JvmStatic
    fun getRetrofitInstance(): Retrofit {
        // The first check skips locking once the client exists. The second check, inside the lock,
        // stops two racing threads from each building a client.
        return instance ?: synchronized(this) {
            instance ?: createRetrofit().also { instance = it }
        }
    }

    private fun createRetrofit(): Retrofit {
        val okHttpBuilder = OkHttpClient.Builder().apply {
            retryOnConnectionFailure(true)

            connectTimeout(WeChatHelperNetworkConfig.TIME_OUT_CONNECT, java.util.concurrent.TimeUnit.SECONDS)

            writeTimeout(WeChatHelperNetworkConfig.TIME_OUT_WRITE, java.util.concurrent.TimeUnit.SECONDS)

            readTimeout(WeChatHelperNetworkConfig.TIME_OUT_READ, java.util.concurrent.TimeUnit.SECONDS)
        }

        val retrofitBuilder = Retrofit.Builder().apply {
            // Retrofit rejects a base URL whose path does not end in "/", so the configured host
            // must end that way.
            baseUrl(WeChatHelperNetworkConfig.WECHAT_API_HOST)
            client(okHttpBuilder.build())
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // Responses are parsed through the custom Gson factory, and only the Rx call adapter
            // is registered.
            addConverterFactory(CustomGsonConverterFactory.create())
        }

        return retrofitBuilder.build()
    }


    fun getAccessToken(appId: String? , secret:String? , code:String?): Observable<AccessTokenInfo> {
        val stringHashMap = HashMap<String, String>()
        stringHashMap["appid"] = appId ?: ""
        stringHashMap["secret"] = secret ?: ""
        stringHashMap["code"] = code ?: ""
        // grant_type is fixed, so only the code exchange is supported here.
        stringHashMap["grant_type"] = "authorization_code"
        // The map is built now, but the service lookup and HTTP call run inside flatMap on the IO
        // thread at subscription.
        return Observable.just<HashMap<String,String>>(stringHashMap)
            .subscribeOn(Schedulers.io())
            .flatMap{hashMap ->  getRetrofitInstance().create(WeChatRetrofitMethods::class.java).getAccessToken(hashMap)}
            .observeOn(AndroidSchedulers.mainThread())
    }


    fun getWeChatUserInfo(accessToken: String? , openid: String?) : Observable<WeChatUserInfo> {
        val stringHashMap = HashMap<String, String>()
        stringHashMap["access_token"] = accessToken ?: ""
        stringHashMap["openid"] = openid ?: ""

       return Observable.just<HashMap<String,String>>(stringHashMap)
            .subscribeOn(Schedulers.io())
            .flatMap { getRetrofitInstance().create(WeChatRetrofitMethods::class.java).getWeChatUserInfo(it) }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
