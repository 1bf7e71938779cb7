/*
 * Prefetch step run as a suspend lambda. Each distinct https script URL in the plugin's state map
 * is written to its cache file at most once. Any failure is swallowed, so onDone always runs on
 * the main thread.
 */
package app.pay.webview

import app.pay.webview.WebChannelPluginManager.WebChannelPluginConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Launched on an IO scope before a plugin page loads: downloads the plugin's https state scripts
 * that are not cached yet into their cache files, then runs [onDone] (the page load) on Main.
 */
class CacheResourcesCoroutine(
    private val config: WebChannelPluginConfig,
    private val onDone: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // toSet drops URLs shared by several states, so three states on two URLs make two
        // downloads.
        for (url in config.stateMap.values.toSet()) {
            if (!url.startsWith("https://")) continue
            try {
                val file = WebChannelPluginManager.getConfigFile(url)
                // An existing cache file is never downloaded again.
                if (file.exists()) continue
                // A null stream writes nothing; otherwise the whole body is read into memory
                // before the file is written.
                WebChannelPluginManager.openConfigStream(url)?.use { input ->
                    file.parentFile?.mkdirs()
                    file.writeBytes(input.readBytes())
                }
            } catch (_: Throwable) {
                // Left uncached: WebChannelPluginManager.handleState downloads it when it runs.
            }
        }
        // Runs after the loop whatever the downloads did.
        withContext(Dispatchers.Main) { onDone() }
    }
}
