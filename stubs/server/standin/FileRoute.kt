package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.io.RandomAccessFile

/**
 * Test-side stand-in for a download mirror (a CDN): serves the files of [root] by path, HEAD with
 * Content-Length, GET whole (200) or with "Range: bytes=a-b" (206), and 404 for a missing file.
 * The query string is ignored. Mount it on a loopback HttpServer.
 */
class FileRoute(private val root: File, private val prefix: String = "/") : HttpHandler {
    override fun handle(ex: HttpExchange) {
        ex.use {
            val file = File(root, ex.requestURI.path.removePrefix(prefix)).canonicalFile
            if (!file.isFile || !file.path.startsWith(root.canonicalPath)) {
                ex.sendResponseHeaders(404, -1)
                return
            }
            val size = file.length()
            var from = 0L
            var to = size - 1
            // A suffix range such as bytes=-500 does not match this pattern, so it gets the whole
            // file with 200, where a server following HTTP range rules sends the last 500 bytes
            // with 206.
            val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            if (range != null) {
                from = range.groupValues[1].toLong()
                range.groupValues[2].takeIf { it.isNotEmpty() }?.let { to = minOf(it.toLong(), size - 1) }
                if (from > to) {
                    ex.responseHeaders.set("Content-Range", "bytes */$size")
                    ex.sendResponseHeaders(416, -1)
                    return
                }
                ex.responseHeaders.set("Content-Range", "bytes $from-$to/$size")
            }
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", size.toString())
                ex.sendResponseHeaders(200, -1)
                return
            }
            val length = to - from + 1
            ex.sendResponseHeaders(if (range != null) 206 else 200, length)
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                val buf = ByteArray(64 * 1024)
                var left = length
                while (left > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n <= 0) break
                    ex.responseBody.write(buf, 0, n)
                    left -= n
                }
            }
        }
    }
}
