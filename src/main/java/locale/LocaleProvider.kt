package locale

import java.util.Locale

/**
 * The device's current locale; also imported as locale.DeviceLanguage.
 */
object LocaleProvider {
    @JvmStatic
    fun currentLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun current(): Locale = currentLocale()
}
