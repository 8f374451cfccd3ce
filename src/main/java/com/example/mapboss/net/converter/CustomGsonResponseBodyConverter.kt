package com.example.mapboss.net.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Reads a response body with the Gson adapter of the requested type.
 */
class CustomGsonResponseBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T {
        value.use {
            return adapter.read(gson.newJsonReader(it.charStream()))
        }
    }
}
