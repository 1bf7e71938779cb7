/*
 * Reads Locale.getDefault anew on each call; current just calls currentLocale.
 */
package locale

import java.util.Locale

/**
 * The device's current locale.
 */
object LocaleProvider {
    @JvmStatic
    fun currentLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun current(): Locale = currentLocale()
}
