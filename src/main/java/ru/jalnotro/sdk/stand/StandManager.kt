/*
 * Contract that supplies the API base URL string to its callers.
 */
package ru.jalnotro.sdk.stand

interface StandManager {

    fun getBaseUrl(): String
}
