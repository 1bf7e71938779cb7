package ru.jalnotro.sdk.utlis

object BaseUrls {

    /**
     * No trailing slash, unlike AppConstants.JALNOTRO_URL.
     */
    const val PROD_BASE_URL = "https://api.store.example"
}
