/*
 * Calls the Unity-facing UnityPurchaseHelper entry points against GameHost's server and reads the
 * messages GameHost records, each a name, a space, then a JSON payload. Every test starts with
 * init("…", false) and awaitInit. Products are then requested, or the requests init itself makes
 * are inspected on the server.
 */
package com.renrinex.android.asdk.unitywrapper

import com.renrinex.android.asdk.core.ASDKManager
import example.GameHost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK start jobs as Unity calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UnityPurchaseHelperTest {
    private val host = GameHost()

    @After
    fun stop() = host.server.stop()

    /**
     * Wraps the quoted, comma-separated ids as the data array. For example, "p2","p1" becomes
     * {"data":["p2","p1"]}.
     */
    private fun products(ids: String) = UnityPurchaseHelper.getProducts("{\"data\":[$ids]}")

    @Test
    fun initThenProducts() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        products("\"p2\",\"p1\"")
        val answer = host.await("GetProductsOnSucceed", "GetProductsOnFailed")!!
        assertTrue(answer, answer.startsWith("GetProductsOnSucceed "))
        val items = Json.parseToJsonElement(answer.substringAfter(' ')).jsonArray.map { it.jsonObject }
        // The ids are compared as sets, so the answer need not keep the request order.
        assertEquals(setOf("p1", "p2"), items.map { it.getValue("id").jsonPrimitive.content }.toSet())
        assertEquals("0.99", items.first { it.getValue("id").jsonPrimitive.content == "p1" }.getValue("price").jsonPrimitive.content)
    }

    @Test
    fun userIdIsSentWithRequests() {
        // The user id is set before init, so the get_pay_list request sent during init already
        // carries user_id U1.
        UnityPurchaseHelper.setUserid("U1")
        assertEquals("U1", UnityPurchaseHelper.getUserid())
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        val payList = host.server.received.first { it.first == "get_pay_list" }.second
        assertEquals("U1", payList.getValue("user_id").jsonPrimitive.content)
    }

    @Test
    fun logLinesReachUnity() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        // The payload of the first LoggedCallBack message is a LogItem JSON whose tag and msg are
        // both non-empty.
        val line = host.await("LoggedCallBack")!!.substringAfter(' ')
        val item = Json.decodeFromString(LogItem.serializer(), line)
        assertTrue(item.tag.isNotEmpty() && item.msg.isNotEmpty())
    }

    @Test
    fun failedInitAnswersProductsWithError() {
        UnityPurchaseHelper.init("no-such-app", false)
        // Init of an unknown app makes awaitInit return false. A later products call answers with
        // ASDKNotInitializedException, and initContextSucceeded stays false.
        assertFalse(host.awaitInit())
        products("\"p1\"")
        val answer = host.await("GetProductsOnSucceed", "GetProductsOnFailed")!!
        assertTrue(answer, answer.startsWith("GetProductsOnFailed "))
        assertTrue(answer, answer.contains("ASDKNotInitializedException"))
        assertFalse(ASDKManager.initContextSucceeded)
    }

    @Test
    fun unknownProductAnswersError() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        products("\"p1\",\"nope\"")
        val answer = host.await("GetProductsOnSucceed", "GetProductsOnFailed")!!
        // One unknown id fails the whole call, and the error text names it.
        assertTrue(answer, answer.startsWith("GetProductsOnFailed ") && answer.contains("unknown product id: nope"))
    }
}
