/*
 * Turns a JSON string into a list of strings by decoding it as StringList with the shared
 * JsonUtils.json settings; an empty string or "{}" returns an empty list.
 */
package com.renrinex.android.asdk.unitywrapper

import com.renrinex.android.asdk.core.log.LoggerFactory
import kotlinx.serialization.serializer

object ConvertHelper {
    @JvmStatic
    private val logger = LoggerFactory.getLogger("unity_asdk_android_convert")

    @JvmStatic
    fun convertStr2List(json: String): List<String> {
        logger.debug("get json: $json")

        //如果是空对象或空字符串，返回空列表
        if (json == "{}" || json.isEmpty()) {
            logger.debug("convertStr2List empty return.")
            return emptyList()
        }
        val serializer = JsonUtils.json.serializersModule.serializer<StringList>()
        // Fields that StringList lacks are ignored by that configuration, but malformed JSON
        // throws here.
        val resultArray = JsonUtils.json.decodeFromString(serializer, json)
        logger.debug("convert result: $resultArray")
        return resultArray.data
    }

}
