/*
 * Checks the cookie helper against a page on an allowed domain: the page's host is reduced to its
 * domain, and a look-alike host whose domain differs is not in the allowed set. The cookie built
 * for that domain must then come back from the WebView cookie manager for the page.
 */
package cookie

import android.webkit.CookieManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebCookiesTest {

    @Test
    fun cookiesGoToAllowedDomainsAndTheirSubdomainsOnly() {
        val app = RuntimeEnvironment.getApplication()
        val page = "https://open.payhost.example/pay?order=1"
        val domain = WebCookies.domainOf(page.toHttpUrl())
        assertEquals("payhost.example", domain)
        assertFalse(WebCookies.domainOf("https://payhost.example.other.test/".toHttpUrl()) in WebCookies.hostSet)

        // The cookie is for the whole domain, so every page under it sends it.
        val cookie = WebCookies.buildCookie("app_lang", "en-US", domain).toString()
        assertEquals("app_lang=en-US; domain=payhost.example; path=/", cookie)
        WebCookies.applyCookies(app, page, WebCookies.allowedHosts)
        WebCookies.setCookie(app, page, cookie)
        // CookieManager returns only the name=value pairs that apply to the URL, so the domain and
        // path attributes do not appear.
        assertEquals("app_lang=en-US", CookieManager.getInstance().getCookie(page))
    }
}
