/*
 * Checks the SDK's request and response format end to end against a local StandInServer. Each
 * request is built by RequestEncoder, posted with OkHttp, and the reply goes through two layers:
 * an ApiRsp envelope, then Base64 data holding a JSON map whose value and iv fields NetCore turns
 * back into the method's response JSON. The product and init tests decode that JSON into their
 * response types. The last test feeds the encryption block from init into NetCore.initContext
 * under different installed certificates.
 */
package com.renrinex.android.asdk.core

import android.content.pm.Signature
import android.util.Base64
import app.asdk.JsonMapUtil
import app.asdk.RequestEncoder
import com.renrinex.android.asdk.core.net.entity.ApiRsp
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import com.renrinex.android.asdk.core.net.entity.SDKInitReq
import com.renrinex.android.asdk.core.net.entity.SDKInitRsp
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NetCoreProtocolTest {

    private val server = StandInServer.start()

    @After
    fun stop() = server.stop()

    /** One request as the SDK makes it; the method's Rsp JSON as the SDK decodes it. */
    private fun call(method: String, request: String): String {
        // The action name travels inside the encoded body, and every method is posted to the same
        // /asdk path with the demo app id header.
        val body = RequestEncoder.buildRequest(request, method).toString()
        val response = OkHttpClient().newCall(
            Request.Builder().url(server.url + "/asdk").header("X-App-Id", StandInServer.DEMO_APP_ID)
                .post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute()
        // The HTTP status and the envelope's retcode are checked separately, so a transport
        // failure and a protocol error fail at different asserts; errmsg becomes the retcode
        // assertion's message.
        assertEquals(200, response.code)
        val apiRsp = JsonMapUtil.json.decodeFromString(ApiRsp.serializer(), response.body!!.string())
        assertEquals(apiRsp.errmsg, 0, apiRsp.retcode)
        // The envelope's data is Base64 of UTF-8 JSON. getValue throws if value or iv is missing,
        // which fails the test.
        val data = JsonMapUtil.decodeMap(String(Base64.decode(apiRsp.data, Base64.DEFAULT), Charsets.UTF_8))
        val value = data.getValue("value")
        val iv = data.getValue("iv")
        return if (method == "init_asdk") NetCore.getInitGZipResponseString(value, iv).replace("\u0007", "")
        else NetCore.getGZipResponseString(value, iv).replace("\u0007", "")
    }

    private fun getProducts(vararg ids: String): GetProductRsp {
        // Every product request here passes 1 as the second GetProductReq argument.
        val req = JsonMapUtil.json.encodeToString(GetProductReq(ids.toList(), 1))
        return JsonMapUtil.json.decodeFromString(GetProductRsp.serializer(), call("get_product", req))
    }

    private fun initAsdk(appId: String): SDKInitRsp =
        JsonMapUtil.json.decodeFromString(SDKInitRsp.serializer(), call("init_asdk", JsonMapUtil.json.encodeToString(SDKInitReq(appId))))

    /**
     * Replaces the app's signatures in Robolectric's package manager with a single certificate
     * built from the given bytes, so later signature reads see only that certificate.
     */
    private fun installCertificate(cert: ByteArray) {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        info.signatures = arrayOf(Signature(cert))
        shadowOf(app.packageManager).installPackage(info)
    }

    @Test
    fun productsRoundTrip() {
        val rsp = getProducts("p2")

        assertEquals(0, rsp.retcode)
        // Only the requested id comes back, not every product the server knows.
        assertEquals(listOf("p2"), rsp.products!!.keys.toList())
        assertEquals("500 gems", rsp.products!!.getValue("p2").name)
        assertEquals("4.99", rsp.products!!.getValue("p2").price)
    }

    @Test
    fun unknownProductIdIsAnErrorNamingIt() {
        val rsp = getProducts("p1", "gold-999")

        assertNotEquals(0, rsp.retcode)
        // A single unknown id fails the whole request even though p1 alone would be known. errmsg
        // names the bad id and products is null.
        assertTrue(rsp.errmsg, rsp.errmsg.contains("gold-999"))
        assertNull(rsp.products)
    }

    @Test
    fun unknownAppFailsInit() {
        val rsp = initAsdk("no-such-app")

        assertNotEquals(0, rsp.retcode)
        assertNull(rsp.encryption)
    }

    @Test
    fun initContextAcceptsOnlyTheSignatureThatInitGives() {
        val encryption = initAsdk(StandInServer.DEMO_APP_ID).encryption!!
        val app = RuntimeEnvironment.getApplication()

        installCertificate(StandInServer.DEMO_CERT)
        // initContext returns null when the installed certificate matches the signatures that init
        // returned, and a non-null value for any other certificate, so null means accepted here.
        assertNull(NetCore.initContext(app, encryption.apkSign, encryption.debugApkSign))

        installCertificate("another-cert".toByteArray())
        assertNotNull(NetCore.initContext(app, encryption.apkSign, encryption.debugApkSign))
    }
}
