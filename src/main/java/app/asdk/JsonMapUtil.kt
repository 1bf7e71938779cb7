/*
 * Decodes a JSON object of string values into a Map<String, String>.
 */
package app.asdk

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.jvm.JvmStatic

object JsonMapUtil {
    val json = Json {
        allowStructuredMapKeys = true
        ignoreUnknownKeys = true
    }

    @JvmStatic
    fun decodeMap(jsonString: String?): Map<String, String> {
        // Null input and the JSON literal null both give an empty mutable map; malformed JSON or
        // non-string values throw.
        return jsonString
            ?.let {
                json.decodeFromString(
                    MapSerializer(
                        String.serializer(),
                        String.serializer()
                    ).nullable, it
                )
            } ?: mutableMapOf()
    }
}
