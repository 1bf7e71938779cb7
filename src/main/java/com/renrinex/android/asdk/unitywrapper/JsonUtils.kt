/*
 * Holds one shared Json configuration, plus helpers that encode and decode string maps and reified
 * serializable types with it.
 */
package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object JsonUtils {
    val json = Json {
        // Lets maps with non-primitive keys be encoded as arrays, and ignoreUnknownKeys drops JSON
        // fields that the target class lacks instead of throwing.
        allowStructuredMapKeys = true
        ignoreUnknownKeys = true
    }

    @JvmStatic
    fun mapToJson(data: Map<String, String>): String {
        val serializer = json.serializersModule.serializer<Map<String, String>>()
        return json.encodeToString(serializer, data)
    }

    @JvmStatic
    inline fun <reified T> objectToJson(data: T): String {
        val serializer = json.serializersModule.serializer<T>()
        return json.encodeToString(serializer, data)
    }

    @JvmStatic
    fun mapFromJson(data: String?): Map<String, String> {
        data?.let {
            val serializer = json.serializersModule.serializer<Map<String, String>?>()
            // A null argument or a JSON null both yield a new empty LinkedHashMap.
            return json.decodeFromString(serializer, data) ?: LinkedHashMap()
        }
        return LinkedHashMap()
    }

    inline fun <reified T> objectFromJson(jsonStr: String): T {
        val serializer = json.serializersModule.serializer<T>()
        return json.decodeFromString(serializer, jsonStr)
    }
}
