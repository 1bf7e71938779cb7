package ru.jalnotro.sdk.stand

import android.content.Context
import android.content.pm.PackageManager
import ru.jalnotro.sdk.utlis.BaseUrls

class StandManagerImpl(applicationContext: Context) : StandManager {

    /**
     * The production base URL, unless the host app's manifest meta-data
     * "ru.jalnotro.sdk.BASE_URL" names another one.
     */
    private val baseUrl: String = runCatching {
        applicationContext.packageManager
            .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("ru.jalnotro.sdk.BASE_URL")
    }.getOrNull() ?: BaseUrls.PROD_BASE_URL

    override fun getBaseUrl(): String = baseUrl
}
