/*
 * Drives EventBundleHandler with Android bundles and checks the shared page session and the JSON
 * it writes. Web page parameters replace the session, and click data joins it only for the same
 * page id. Native parameters describe the registry's current page, taken from the page store. Both
 * tests touch process-wide singletons, so each one sets the state it relies on.
 */
package app.event

import android.os.Bundle
import app.pageinfo.PageInfo
import app.scroll.PageRef
import app.scroll.PageStore
import app.scroll.SessionRegistry
import app.scroll.PageRecord
import app.session.PageSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventBundleHandlerTest {
    private val handler = EventBundleHandler()
    private val session = PageSession.Holder.instance

    /**
     * Int values go in with putInt and everything else is cast to String, so any other type throws
     * ClassCastException.
     */
    private fun bundle(vararg pairs: Pair<String, Any>) = Bundle().apply {
        pairs.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) }
    }

    @Test
    fun h5ParamsReplaceSessionAndClicksMergeOnlyForTheSamePage() {
        handler.handle("key_arg_h5_params", bundle("dt_cro_ref_pg" to """{"pgid":"home","k":"v"}""", "dt_pgcrostp" to 2))
        assertEquals(mapOf("pgid" to "home", "k" to "v"), session.params)
        assertEquals(2, session.stopType)

        handler.handle("key_arg_h5_clc_params", bundle("last_clck_ele" to """{"eid":"buy"}""", "pgid" to "other"))
        // Neither a different pgid nor a missing one lets the click data in, so eid stays absent.
        handler.handle("key_arg_h5_clc_params", bundle("last_clck_ele" to """{"eid":"buy"}"""))
        assertNull(session.params["eid"])
        handler.handle("key_arg_h5_clc_params", bundle("last_clck_ele" to """{"eid":"buy"}""", "pgid" to "home"))
        assertEquals("buy", session.params["eid"])

        val out = handler.handle("key_arg_native_params", null)
        // Even with a null input, the handler returns a bundle that holds the params key.
        assertEquals("{}", out.getString("key_web_view_cro_params"))
    }

    @Test
    fun nativeParamsDescribeTheCurrentPage() {
        // Clears what the first test may have left in the shared session.
        session.params = null
        val parent = PageInfo().apply { pageId = "shop" }
        val page = PageInfo().apply { pageId = "item"; this.parent = parent; params = mapOf("sku" to "s1") }
        PageStore.Holder.instance.pages["item"] = PageRecord().apply { pageInfo = page }
        SessionRegistry.Holder.instance.current = PageRef().apply { pageId = "item" }

        val input = Bundle()
        assertSame(input, handler.handle("key_arg_native_params", input))
        val pg = JSONObject(input.getString("key_web_view_cro_params")!!).getJSONObject("dt_cro_ref_pg")
        assertEquals("item", pg.getString("pgid"))
        // pg_path joins the ancestor and page ids with "/", parent first.
        assertEquals("shop/item", pg.getString("pg_path"))
        assertEquals(1, pg.getInt("data_src"))
        assertEquals("s1", pg.getString("sku"))

        SessionRegistry.Holder.instance.current = null
        assertEquals("{}", handler.handle("key_arg_native_params", null).getString("key_web_view_cro_params"))
        // An unknown key, here null, writes nothing into the returned bundle.
        assertNull(handler.handle(null, null).getString("key_web_view_cro_params"))
    }
}
