/*
 * Converter factory that asks Gson for a TypeAdapter matching each body type Retrofit declares. It
 * passes that adapter, with the Gson instance, to the custom request and response converters.
 * Instances come only from create, which uses a default Gson when none is given.
 */
package com.example.mapboss.net.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class CustomGsonConverterFactory private constructor(
    private val gson: Gson?
) : Converter.Factory() {

    init {
        if (gson == null) throw NullPointerException("gson == null")
    }

    companion object {
        @JvmOverloads
        fun create(gson: Gson = Gson()) = CustomGsonConverterFactory(gson)
    }

    override fun responseBodyConverter(type: Type?,
                                       annotations: Array<out Annotation>?,
                                       retrofit: Retrofit?): CustomGsonResponseBodyConverter<*> {
        val adapter =
            gson!!.getAdapter(TypeToken.get(type!!))
        // The cast drops the generic type, so the converter gets a star-projected adapter.
        return CustomGsonResponseBodyConverter(gson, adapter as TypeAdapter<*>)
    }

    override fun requestBodyConverter(
        type: Type?,
        parameterAnnotations: Array<Annotation>?,
        methodAnnotations: Array<Annotation>?,
        retrofit: Retrofit?
    ): Converter<*, RequestBody> {
        val adapter = gson!!.getAdapter(TypeToken.get(type!!))
        return CustomGsonRequestBodyConverter(gson, adapter as TypeAdapter<*>)
    }
}
