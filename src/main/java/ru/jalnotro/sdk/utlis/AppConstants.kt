/*
 * Holds the store's web address, which ends in a trailing slash.
 */
package ru.jalnotro.sdk.utlis

object AppConstants {
    const val JALNOTRO_URL: String = "https://store.example/"
}
