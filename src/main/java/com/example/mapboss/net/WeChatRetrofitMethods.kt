/*
 * Declares the two GET endpoints. Each sends its whole map as query parameters, so the map keys
 * become the parameter names the server receives.
 */
package com.example.mapboss.net

import com.example.mapboss.net.response.AccessTokenInfo
import com.example.mapboss.net.response.WeChatUserInfo
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap
import java.util.HashMap

interface WeChatRetrofitMethods {

    @GET("sns/oauth2/access_token")
    fun getAccessToken( @QueryMap param : HashMap<String,String>): Observable<AccessTokenInfo>

    @GET("sns/userinfo")
    fun getWeChatUserInfo( @QueryMap param : HashMap<String,String>): Observable<WeChatUserInfo>
}
