/*
 * Keeps remote key-value configuration in an in-memory map, with a copy stored as a JSON string in
 * SharedPreferences. All callers share one full fetch: requestConfigs answers at once when every
 * key is already in cache, and otherwise queues a listener through fetchAllConfig. While
 * fullFetching is true, later requests only add listeners. When the request returns, a failure
 * copies spCache into cache, and a success posts saveToSp to a report handler. Both paths then
 * reset fullFetching, call and remove each queued listener, and empty spCache.
 */
package app.config

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.text.TextUtils
import app.api.remote.ApiClient
import app.asdk.JsonMapUtil
import app.executor.HandlerHolder
import app.executor.TaskExecutor
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.encodeToString

/**
 * 1. api 接口拉取全部的信息
 * 2. 支持单独多个扩展字段信息
 */
object RainbowConfigUtils {
    private val logger = LoggerFactory.getLogger("RainbowConfigUtilsLog")
    /**
     * Values from the last completed fetch; requestConfigs treats a key as missing only when it is
     * absent here.
     */
    val cache = ConcurrentHashMap<String, String>()
    /**
     * Values read back from SharedPreferences by restoreFromSp; cleared when a fetch completes, so
     * getCachedValue can fall back to them only before then.
     */
    val spCache = ConcurrentHashMap<String, String>()
    /**
     * Listeners waiting for the current full fetch; the copy-on-write set lets notifyListeners
     * remove entries while iterating.
     */
    private val listeners = CopyOnWriteArraySet<ConfigValuesListener>()
    /**
     * Ensures only one request is in flight; read and written under the object's lock.
     */
    private var fullFetching = false

    /**
     * 启动进行一次完整更新
     */
    fun init() {
        fetchAllConfig(ConfigValuesListener { result -> logFetchResult(result) }, "init")
    }

    /**
     * 后台从 sp 恢复缓存，并进行一次完整更新
     */
    fun initWithCallback() {
        // The restore runs on the executor while init starts the fetch right away, and nothing
        // orders the two beyond the shared lock.
        TaskExecutor.getInstance().execute {
            restoreFromSp()
        }
        init()
    }

    /**
     * 完整更新后调用
     */
    @Synchronized
    private fun notifyListeners() {
        logger.debug("拉到数据进行回调. 待通知监听器个数:" + listeners.size)
        // Each waiting listener is called once and then removed, so a later fetch does not call it
        // again.
        for (listener in listeners) {
            listener.onConfigReceived(cache)
            listeners.remove(listener)
        }
        logger.info("listeners size: " + listeners.size)
    }

    /**
     * 从 sp 恢复
     */
    @Synchronized
    private fun restoreFromSp() {
        val time = System.currentTimeMillis()
        val sp: SharedPreferences = ASDKManager.app.getSharedPreferences("rainbow_config", MODE_PRIVATE)
        val json = sp.getString("config_key", "")
        // A missing or empty stored string leaves spCache unchanged.
        if (TextUtils.isEmpty(json)) {
            logger.debug("sp from config is empty")
            return
        }
        val map = JsonMapUtil.decodeMap(json)
        logger.debug(Thread.currentThread().name + " reStoreConfig cost: " + (System.currentTimeMillis() - time) + ", map: " + map)
        if (!map.isEmpty()) {
            spCache.putAll(map)
        }
        logger.debug("recovered config size from sp: " + spCache.size)
    }

    private fun logFetchResult(result: Map<String, String>) {
        logger.info("init fetch done,size:" + result.size + ", cache:" + cache.size + ", sp cache:" + spCache.size)
        logger.info("record config: ${cache.size}, ${spCache.size}")
    }

    fun requestSingleConfig(key: String, listener: SingleValueListener) {
        requestConfigs(arrayOf(key), ConfigValuesListener { result -> deliverSingleValue(key, listener, result) })
    }

    /**
     * 多个配置时调用，使用会给出的缓存信息
     * 缓存优先，缺失的部分再拉
     * 拉完后也加入缓存
     */
    @Synchronized
    fun requestConfigs(keys: Array<String>, listener: ConfigValuesListener?) {
        if (keys.isEmpty() || listener == null) {
            logger.info("keys is empty or  listener is null when request config")
            return
        }
        logger.debug("request config: " + formatKeys(keys) + ", useCache: " + true)
        val cachedList: MutableList<String> = ArrayList()
        val cachedValues = HashMap<String, String>()
        // Splits keys into cached and missing, e.g. keys [a,b] with cache {a=1} give cachedValues
        // {a=1} and cachedList [b]. The final callback merges b's fetched value into {a=1}, or
        // passes {a=1} alone if the fetch lacks b.
        for (key in keys) {
            val cachedValue = cache[key]
            if (cachedValue == null) {
                cachedList.add(key)
            } else {
                cachedValues[key] = cachedValue
            }
        }
        // 命中缓存
        if (cachedList.isEmpty()) {
            logger.debug("使用缓存-缓存完整: " + formatKeys(keys) + " 时, 直接回调.")
            listener.onConfigReceived(cachedValues)
            return
        }
        // 没有全部命中
        logger.debug("使用缓存-缓存缺失- " + formatKeys(keys) + " 时, 缓存缺失:" + cachedList.joinToString() + ", 再次请求")
        fetchConfigs(cachedList.toTypedArray(), ConfigValuesListener { result -> deliverCachedValues(cachedValues, listener, result) })
    }

    @JvmStatic
    fun getCachedValue(key: String): String? {
        // Memory wins over restored values; a key found in neither map yields an empty string.
        return if (cache.containsKey(key)) {
            cache[key]
        } else if (spCache.containsKey(key)) {
            spCache[key]
        } else {
            ""
        }
    }

    @JvmStatic
    fun requestConfig(key: String, listener: SingleValueListener) {
        requestSingleConfig(key, listener)
    }

    private fun deliverSingleValue(key: String, listener: SingleValueListener, result: Map<String, String>) {
        val value = result[key]
        // A key absent from the result is delivered as an empty string.
        if (value == null) {
            listener.onValue("")
        } else {
            listener.onValue(value)
        }
    }

    private fun deliverCachedValues(cachedValues: HashMap<String, String>, listener: ConfigValuesListener, result: Map<String, String>) {
        // Fetched values are merged into the same map that requestConfigs built, and that map is
        // handed on.
        cachedValues.putAll(result)
        listener.onConfigReceived(cachedValues)
    }

    /**
     * 多个：主动请求部分业务信息
     */
    @Synchronized
    private fun fetchConfigs(keys: Array<String>, listener: ConfigValuesListener) {
        // Even a request for a few keys starts or joins a full fetch; deliverConfigs then keeps
        // only the requested keys.
        fetchAllConfig(ConfigValuesListener { result -> deliverConfigs(keys, listener, result) }, "biz")
    }

    private fun deliverConfigs(keys: Array<String>, listener: ConfigValuesListener, result: Map<String, String>) {
        val newValues = HashMap<String, String>()
        for (key in keys) {
            if (result.containsKey(key)) {
                newValues[key] = result[key].toString()
            }
        }
        logger.debug("结果回调: " + formatKeys(keys) + " 进行回调.")
        listener.onConfigReceived(newValues)
    }

    @Synchronized
    private fun fetchAllConfig(listener: ConfigValuesListener, source: String) {
        // The listener is added before the in-flight check, so a caller arriving mid-fetch is
        // served when that fetch completes.
        listeners.add(listener)
        if (fullFetching) {
            return
        }
        logger.debug("fetchAllConfig full fetch, source: $source")
        fullFetching = true
        val req = GetConfigReq()
        val client = ApiClient(ASDKManager.app)
        client.loadConfig(req) { success, result -> onFullFetchResult(success, result) }
    }

    /**
     * 接口请求后处理，写入 sp 中
     */
    private fun onFullFetchResult(success: Boolean, result: Map<String, String>) {
        // Falls back to persisted values, restoring them first if spCache is still empty. The lock
        // is reentrant, so calling the synchronized restoreFromSp inside this block is allowed.
        if (!success) {
            logger.info("request all config succeed, but payload is empty")
            synchronized(RainbowConfigUtils) {
                if (spCache.isEmpty()) {
                    restoreFromSp()
                }
                if (!spCache.isEmpty()) {
                    cache.putAll(spCache)
                }
                fullFetching = false
                notifyListeners()
                spCache.clear()
            }
            return
        }
        // 懒加载上报线程的 Handler
        val handler = synchronized(HandlerHolder::class.java) {
            if (HandlerHolder.handler == null) {
                HandlerHolder.handler = HandlerHolder.createHandler(HandlerHolder.HandlerKind.DefaultReportHandler)
            }
            HandlerHolder.handler!!
        }
        // The cache update and listener calls in saveToSp run on this handler's thread.
        handler.post { saveToSp(result) }
    }

    @Synchronized
    private fun formatKeys(keys: Array<String>): String {
        if (keys.isEmpty()) {
            return ""
        }
        val buffer = StringBuilder()
        buffer.append("key:(index|key) ")
        for (index in keys.indices) {
            val key = keys[index]
            buffer.append(index).append(":").append(key).append(" ")
        }
        return buffer.toString()
    }

    private fun saveToSp(result: Map<String, String>) {
        synchronized(RainbowConfigUtils) {
            // cache is filled before notifyListeners, so listeners receive the new values, and
            // requests made from inside a callback can be served from cache.
            cache.putAll(result)
            fullFetching = false
            notifyListeners()
            logger.debug("the size written to sp: " + result.size)
            val json = JsonMapUtil.json.encodeToString(result)
            logger.debug("向 sp 中写入的内容: $json")
            val sp: SharedPreferences = ASDKManager.app.getSharedPreferences("rainbow_config", MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString("config_key", json)
            // apply returns at once and writes the preferences in the background.
            editor.apply()
            logger.info("fetch full config succeed,refresh cache, value count: " + result.size)
            spCache.clear()
        }
    }
}
