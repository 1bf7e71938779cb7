/*
 * Turns a Locale into the tag string that the pages take.
 */
package locale

import java.util.Locale

/**
 * The language code that web pages and login URLs get (`app_lang`, `language`).
 */
object LanguageCode {
    /** A BCP 47 tag, e.g. "en-US" or "zh-CN"; old Java codes become the current ones ("iw" gives "he"). */
    @JvmStatic
    fun toLanguageCode(locale: Locale): String = locale.toLanguageTag()

    /**
     * Same result as toLanguageCode; a locale without a language gives "und".
     */
    @JvmStatic
    fun toCode(locale: Locale): String = toLanguageCode(locale)
}
