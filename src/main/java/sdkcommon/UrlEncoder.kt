/*
 * Form-encodes as URLEncoder does, so a space becomes "+" and not "%20".
 */
package sdkcommon

import java.net.URLEncoder

object UrlEncoder {
    /** UTF-8 form encoding of a query value. */
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
