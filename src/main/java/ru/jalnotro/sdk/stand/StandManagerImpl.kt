package ru.jalnotro.sdk.stand

import android.content.Context
import ru.jalnotro.sdk.utlis.BaseUrls

class StandManagerImpl(applicationContext: Context) : StandManager {

    /**
     * Always returns the production base URL, whatever context was given.
     */
    override fun getBaseUrl(): String = BaseUrls.PROD_BASE_URL
}
