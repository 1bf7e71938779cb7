/*
 * Runs DownloadHelper against a local HttpServer that serves files from a temp mirror directory
 * through FileRoute. Arg supplies each download's settings and hands the completion flag to the
 * test thread. The tests cover a sliced download with MD5 check and resume after abort, moving to
 * the next mirror when a file is missing or a host is unreachable, a CRC mismatch, and a mirror
 * that ignores ranges. The server starts in @Before; @After stops it, deletes the temp directory
 * and clears UnityPlayer.currentActivity.
 */
package com.zeus.unitynativedownloader

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.FileRoute

@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {
    private val dir = Files.createTempDirectory("dl").toFile()
    private val served = File(dir, "mirror").apply { mkdirs() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var base: String

    /**
     * Defaults are no target size, multi-threaded, no speed limit, and algorithm 0 with no
     * checksum. The tests pair algorithm 1 with md5 and algorithm 2 with crc.
     */
    private class Arg(
        val urls: Array<String>, val dest: File, val size: Long = 0, val multi: Boolean = true,
        val limit: Boolean = false, val algo: Int = 0, val md5: String? = null, val crc: Int = 0,
    ) : IDownloadArg {
        /**
         * OnComplete may come from a download thread, so the flag goes through a queue. result()
         * waits up to 60 seconds, and the !! fails the test if nothing arrives.
         */
        val done = LinkedBlockingQueue<Boolean>()
        override fun GetSourceUrls() = urls
        override fun GetDestPath() = dest.path
        override fun GetTargetSize() = size
        /**
         * A range of 0 to 0 with no split file asks for the whole file as one.
         */
        override fun GetFromIndex() = 0L
        override fun GetToIndex() = 0L
        override fun GetSplitFile() = false
        override fun IsMultiThread() = multi
        override fun GetThreadLimit() = 0
        override fun EnableSpeedLimit() = limit
        override fun GetCheckAlgorithmType() = algo
        override fun GetMD5() = md5
        override fun GetCrc32() = crc
        override fun IsGroupTask() = false
        override fun GetSucNotificationStr() = "done"
        override fun GetFailNotificationStr() = "failed"
        override fun OnComplete(success: Boolean) { done.add(success) }
        fun result() = done.poll(60, TimeUnit.SECONDS)!!
    }

    @Before
    fun start() {
        server.createContext("/", FileRoute(served))
        // A cached thread pool lets the server answer several range requests at the same time.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
        UnityPlayer.currentActivity = null
    }

    /**
     * The Random is seeded with the size, so each size always gives the same bytes. They are
     * written into the mirror directory and returned for comparison.
     */
    private fun serve(name: String, size: Int) = Random(size).nextBytes(size).also { File(served, name).writeBytes(it) }

    /**
     * Lists any other file in dest's directory whose name starts with dest's name. An empty list
     * means no part files were left behind.
     */
    private fun leftovers(dest: File) = dest.parentFile!!.list()!!.filter { it.startsWith(dest.name) && it != dest.name }

    @Test
    fun slicedDownloadIsCheckedAndResumesAfterAbort() {
        val data = serve("big.bin", 2_500_000)
        // The MD5 is lowercase hex, two digits per byte, compared against the downloaded file
        // under algorithm 1.
        val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

        val first = Arg(arrayOf(base + "big.bin"), File(dir, "out/a.bin"), algo = 1, md5 = md5)
        val helper = DownloadHelper.CreateDownloader(first)
        helper.StartDownLoad()
        assertTrue(first.result())
        assertArrayEquals(data, first.dest.readBytes())
        // After a complete fresh download, TotalReceived equals the file size, 2,500,000.
        assertEquals(data.size.toLong(), helper.TotalReceived())
        assertEquals(emptyList<String>(), leftovers(first.dest))

        // A slow (speed-limited) download is aborted part way and started again without the limit.
        val second = Arg(arrayOf(base + "big.bin"), File(dir, "out/b.bin"), data.size.toLong(), limit = true, algo = 1, md5 = md5)
        val resumed = DownloadHelper(second)
        resumed.StartDownLoad()
        // Polls until at least 300,000 bytes have arrived; the speed limit keeps the download from
        // finishing first.
        while (resumed.TotalReceived() < 300_000) Thread.sleep(10)
        resumed.Abort()
        // Waits for the abort to finish, then a short extra wait before measuring what is on disk.
        while (resumed.IsAborting()) Thread.sleep(10)
        Thread.sleep(200)
        val left = DownloadHelper.CalcRealDownloadSize(second.dest.path, data.size.toLong())
        // Some, but not all, of the file remains to download: between 1 and 2,499,999 bytes.
        assertTrue(left in 1 until data.size)

        // The same helper is restarted without the limit, so the second StartDownLoad resumes from
        // the part files on disk.
        resumed.EnableSpeedLimit(false)
        resumed.StartDownLoad()
        assertTrue(second.result())
        // The amount the resumed run reports it needed matches what CalcRealDownloadSize gave
        // before the restart.
        assertEquals(left, resumed.RealNeedDownloadSize)
        assertArrayEquals(data, second.dest.readBytes())
        assertEquals(emptyList<String>(), leftovers(second.dest))
    }

    @Test
    fun missingFileMovesToTheNextMirrorOrFails() {
        val data = serve("small.bin", 100_000)
        // gone.bin is not in the mirror directory, so the single-thread download moves on to the
        // second URL and gets small.bin.
        val mirrors = Arg(arrayOf(base + "gone.bin", base + "small.bin"), File(dir, "c.bin"), multi = false)
        DownloadHelper(mirrors).StartDownLoad()
        assertTrue(mirrors.result())
        assertArrayEquals(data, mirrors.dest.readBytes())

        val missing = Arg(arrayOf(base + "gone.bin"), File(dir, "d.bin"), data.size.toLong(), multi = false)
        val helper = DownloadHelper(missing)
        helper.StartDownLoad()
        assertFalse(missing.result())
        // With its only URL missing, the download fails with top error 0x10 and no dest file is
        // created.
        assertEquals(0x10, helper.TopPriorityError())
        assertFalse(missing.dest.exists())
    }

    @Test
    fun crcMismatchFailsAfterOneFreshRetry() {
        val data = serve("small.bin", 100_000)
        // toInt keeps the CRC32 bits as a signed Int. The xor with 1 flips the lowest bit, so the
        // expected value can never match.
        val crc = CRC32().apply { update(data) }.value.toInt()
        val arg = Arg(arrayOf(base + "small.bin"), File(dir, "e.bin"), algo = 2, crc = crc xor 1)
        val helper = DownloadHelper(arg)
        helper.StartDownLoad()
        assertFalse(arg.result())
        // The CRC mismatch ends with top error 0x40 and leaves neither the dest file nor part
        // files.
        assertEquals(0x40, helper.TopPriorityError())
        assertFalse(arg.dest.exists())
        assertEquals(emptyList<String>(), leftovers(arg.dest))
    }

    @Test
    fun unreachableMirrorUsesUpItsAttemptsAndGivesWayToTheNext() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get() // network reachable
        val data = serve("small.bin", 100_000)
        // Binds a free port and closes it at once, so connections to that port are refused.
        val closed = ServerSocket(0).use { it.localPort }
        // Three unreachable kinds: a closed port, an unresolvable .invalid host, and https sent to
        // a plain-http server.
        for (bad in listOf("http://127.0.0.1:$closed/", "http://nohost.invalid/", base.replace("http:", "https:"))) {
            val next = Arg(arrayOf(bad + "small.bin", base + "small.bin"), File(dir, "f.bin"), data.size.toLong(), multi = false)
            DownloadHelper(next).StartDownLoad()
            // With a good second mirror, each bad first URL gives way and the download succeeds.
            assertTrue(bad, next.result())
            assertArrayEquals(data, next.dest.readBytes())

            val only = Arg(arrayOf(bad + "small.bin"), File(dir, "g.bin"), data.size.toLong(), multi = false)
            val helper = DownloadHelper(only)
            helper.StartDownLoad()
            assertFalse(bad, only.result())
            // With only the bad URL, each case fails with top error 0x01.
            assertEquals(0x01, helper.TopPriorityError())
        }
    }

    @Test
    fun mirrorIgnoringTheRangeRestartsTheResumedFile() {
        val data = serve("small.bin", 100_000)
        // /whole/ ignores any Range header and always answers 200 with the full body.
        server.createContext("/whole/") { it.sendResponseHeaders(200, data.size.toLong()); it.responseBody.use { o -> o.write(data) } }
        val arg = Arg(arrayOf(base + "whole/small.bin"), File(dir, "h.bin"), data.size.toLong(), multi = false)
        // Puts the first 1000 bytes in the unsliced part file, as if an earlier run had stopped
        // there.
        File(DownloadHelper.getUnSliceUnitFilePath(arg.dest.path)).writeBytes(data.copyOf(1000))
        DownloadHelper(arg).StartDownLoad()
        assertTrue(arg.result())
        // The result equals the served file exactly, so the 1000 kept bytes were dropped rather
        // than having the full body appended after them.
        assertArrayEquals(data, arg.dest.readBytes())
    }
}
