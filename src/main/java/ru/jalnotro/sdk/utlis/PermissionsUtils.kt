package ru.jalnotro.sdk.utlis

// Reads an Android system property via reflection; null if it cannot be read.
internal fun getSystemProperty(propName: String): String? =
    runCatching {
        @Suppress("PrivateApi")
        val systemProperties = Class.forName("android.os.SystemProperties")
        val get = systemProperties.getMethod("get", String::class.java)
        // get is static, so the receiver passed to invoke is ignored.
        get.invoke(systemProperties, propName) as? String
    }.getOrNull()
