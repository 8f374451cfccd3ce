/*
 * Turns a Retrofit request value into a UTF-8 JSON RequestBody. The value goes through its
 * TypeAdapter into a JsonWriter over a StringWriter, and the collected text becomes the body.
 */
package com.example.mapboss.net.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.StringWriter

/**
 * Writes a request body as JSON with the Gson adapter of its type.
 */
class CustomGsonRequestBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : retrofit2.Converter<T, RequestBody> {
    override fun convert(value: T): RequestBody {
        val writer = StringWriter()
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // JsonWriter.close throws if the document was left incomplete, so a half-written value
        // fails here instead of being sent.
        jsonWriter.close()
        return writer.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
    }
}
