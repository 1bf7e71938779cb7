/*
 * Decides which web pages may keep cookies and writes cookies for them. A page URL is reduced to
 * its registrable domain by domainOf and checked against a caller-given host collection such as
 * hostSet, and only then is the WebView's CookieManager told to accept cookies. setCookie stores a
 * cookie string for a URL, while buildCookie and getLanguage make the values callers put into
 * cookies.
 */
package cookie

import android.content.Context
import android.webkit.CookieManager
import locale.LanguageCode
import locale.LocaleProvider
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Cookies that web pay and login pages get from the app, for pages on the allowed domains only
 * (the find-account page also takes the language from it).
 */
object WebCookies {
    /** Registrable domains whose pages get the app's cookies: the pay pages and the shop pages. */
    @JvmField
    val allowedHosts = listOf("payhost.example", "appshop.example", "shop.example")

    /**
     * The same domains as a hash set, so the membership check in applyCookies does not scan the
     * list.
     */
    @JvmField
    val hostSet: Set<String> = allowedHosts.toHashSet()

    /** The registrable domain of a URL ("open.payhost.example" gives "payhost.example"), else its host. */
    @JvmStatic
    fun domainOf(url: HttpUrl): String = url.topPrivateDomain() ?: url.host

    /** Lets the WebView keep cookies when the page's domain is one of [hosts]. */
    @JvmStatic
    fun applyCookies(context: Context, url: String, hosts: Collection<String>) {
        // A string that does not parse as an http or https URL changes nothing.
        val httpUrl = url.toHttpUrlOrNull() ?: return
        if (domainOf(httpUrl) in hosts) {
            CookieManager.getInstance().setAcceptCookie(true)
        }
    }

    @JvmStatic
    fun setCookie(context: Context, url: String, cookie: String) {
        val manager = CookieManager.getInstance()
        manager.setCookie(url, cookie)
        // flush writes the cookie to persistent storage at once, so it outlives the app process.
        manager.flush()
    }

    /** A cookie for [domain] and its subdomains; its toString() is the Set-Cookie form. */
    @JvmStatic
    fun buildCookie(name: String, value: String?, domain: String): Cookie =
        Cookie.Builder().name(name).value(value ?: "").domain(domain).path("/").build()

    /** The device's language code, as the pages' `language` parameter takes it. */
    @JvmStatic
    fun getLanguage(): String = LanguageCode.toLanguageCode(LocaleProvider.currentLocale())
}
