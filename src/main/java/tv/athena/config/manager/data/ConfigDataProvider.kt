/*
 * Holds the merged config map for one bssCode and loads it in a fixed order, cache first and then
 * the cloud, tracked by an integer status. Each successful load is merged into one ConfigResponse,
 * and changed keys are posted on Sly as a ConfigChangedEvent. Cloud results are written back to
 * the cache. refreshConfig is the entry point, called at construction and on each
 * RefreshConfigEvent. It allows one start per minute and skips while a request is running. Every
 * status change is passed to the optional listener.
 */
package tv.athena.config.manager.data

import android.os.SystemClock

import java.util.Arrays
import java.util.LinkedList

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import tv.athena.annotation.MessageBinding
import tv.athena.config.manager.event.ConfigChangedEvent
import tv.athena.config.manager.event.RefreshConfigEvent
import tv.athena.core.sly.Sly
import tv.athena.klog.api.KLog
import tv.athena.util.TimeUtils.MINUTES

/**
 * 中心数据缓存管理
 * 每个 业务 bssCode 单独管理
 */
internal class ConfigDataProvider(var bssCode: String, var mListener: PullConfigStatusListener? = null) {

    private val mCacheSource: IDataSource = ConfigCacheSource()
    private val mCloudSource: IDataSource = CloudApiSource()

    /**
     * The status values are ordered so that comparisons work. Only INIT starts from the cache, and
     * only values above REQ_CLOUD, meaning a finished cloud attempt, allow a new cloud request.
     */
    @Status
    private var mCurStatus = STATUS_INIT
    private val mConfigResponse = ConfigResponse()
    /**
     * This is the elapsedRealtime of the last accepted refresh. requestCloudFailed resets it to 0,
     * so the throttle normally lets the next call through.
     */
    private var mLastRefreshConfigTime = 0L


    @Retention(AnnotationRetention.SOURCE)
    internal annotation class Status

    companion object {
        const val STATUS_INIT = 0
        const val STATUS_REQ_CACHE = 1
        const val STATUS_CACHE_SUCCESS = 2
        const val STATUS_CACHE_FAILED = 3
        const val STATUS_REQ_CLOUD = 4
        const val STATUS_CLOUD_SUCCESS = 5
        const val STATUS_CLOUD_FAILED = 6
    }

    init {
        // saveCache names its file from this response's bssCode, so it must match the provider's
        // value before any cloud result is cached.
        mConfigResponse.bssCode = bssCode
        refreshConfig()
        // 观察事件
        Sly.subscribe(this)
    }


    // 强制刷新配置事件
    @MessageBinding
    fun onRefreshConfigEvent(refreshConfigEvent: RefreshConfigEvent) {
        KLog.i("AppConfig", "receive RefreshConfigEvent! ")
        refreshConfig()
    }

    /**
     * 拉取配置接口
     */
    fun refreshConfig() {
        // Example: a call 30 s after the last accepted one returns here, while a call after 61 s
        // goes on.
        if (SystemClock.elapsedRealtime() - mLastRefreshConfigTime < MINUTES.toMillis(1L)) {
            KLog.i("AppConfig", "refresh too frequently! ")
            return
        }

        mLastRefreshConfigTime = SystemClock.elapsedRealtime()
        if (mCurStatus == STATUS_INIT) {
            requestCacheConfig()
        } else if (mCurStatus > STATUS_REQ_CLOUD) {
            requestCloudConfig("all")
        } else {
            KLog.i("AppConfig", "state invalid! is requesting, Status: $mCurStatus")
        }
    }

    fun getConfigs(): Map<String, String> {
        return mConfigResponse.configs
    }

    /**
     * 请求缓存配置文件
     */
    private fun requestCacheConfig() {
        KLog.i("AppConfig", "request Cache config Start: " + bssCode)
        mCurStatus = STATUS_REQ_CACHE
        // The cache source reads only bssCode from this request.
        val request = ConfigRequest(bssCode, 0L)
        mCacheSource.getConfigs(request = request, onResponse = {
            combineConfig(it)
            updateStatus(STATUS_CACHE_SUCCESS)
            KLog.d("AppConfig", "request cache config Success: " + bssCode + " ")

            // 请求所有配置
            requestCloudConfig("all")
        }, onError = {
            KLog.d("AppConfig", "request cache config Failed: $bssCode  ${it ?: ""}")
            requestCacheFailed()
        })
    }


    private fun requestCacheFailed() {
        updateStatus(STATUS_CACHE_FAILED)
        // 请求所有配置
        requestCloudConfig("all")
    }

    /**
     * 请求网络配置
     */
    private fun requestCloudConfig(bssMode: String) {
        KLog.i("AppConfig", "request cloud config Start: $bssCode Mode: $bssMode")
        // combineConfig merges only the configs, deletes and extendInfo maps, so bssVersion is
        // whatever mConfigResponse already holds.
        val bssVersion = mConfigResponse.bssVersion
        val request = ConfigRequest(bssCode, bssVersion, bssMode)
        // 开始请求云端
        mCurStatus = STATUS_REQ_CLOUD
        mCloudSource.getConfigs(request, onResponse = {
            combineConfig(it)
            mCacheSource.updateConfigs(mConfigResponse)

            updateStatus(STATUS_CLOUD_SUCCESS)
            KLog.d("AppConfig", "request cloud config Success: $bssCode ")
        }, onError = { t: Throwable? ->
            KLog.d("AppConfig", "request cloud config Failed: ${t ?: ""}")
            requestCloudFailed()
        })
    }

    private fun requestCloudFailed() {
        mLastRefreshConfigTime = 0L// 恢复，允许再次连续尝试请求
        updateStatus(STATUS_CLOUD_FAILED)
    }

    private fun updateStatus(@Status status: Int) {
        mCurStatus = status
        mListener?.onConfigUpdate(mCurStatus)
    }

    /**
     * Synchronized on the provider so that two merges cannot interleave.
     */
    @Synchronized
    private fun combineConfig(newConfig: ConfigResponse) {
        val oldConfig = ConfigResponse(mConfigResponse)
        // Merging only adds or overwrites keys, so keys missing from newConfig stay. Deletes are
        // stored but nothing is removed from configs here.
        mConfigResponse.configs.putAll(newConfig.configs)
        mConfigResponse.deletes.putAll(newConfig.deletes)
        mConfigResponse.extendInfo.putAll(newConfig.extendInfo)
        notifyChangedConfig(oldConfig, mConfigResponse)
    }

    @Synchronized
    private fun notifyChangedConfig(oldConfigResp: ConfigResponse, newConfigResp: ConfigResponse) {
        val newConfigs = newConfigResp.configs
        val oldConfigs = oldConfigResp.configs
        val changedKeys = LinkedList<String>()
        // A key that was absent before has an old value of null and counts as changed. For
        // example, old {a=1} and new {a=1, b=2} reports [b].
        for ((key, value) in newConfigs) {
            val oldValue = oldConfigs[key]
            if (value != oldValue) {
                changedKeys.add(key)
            }
        }
        if (changedKeys.isEmpty()) {
            KLog.i("AppConfig", " Config update! But no configs changed!")
        } else {
            KLog.i("AppConfig", "Config update! changedKeys  ${Arrays.toString(changedKeys.toTypedArray())}")
            // Subscribers get the bssCode and the changed key names, not the values.
            Sly.postMessage(ConfigChangedEvent(bssCode, changedKeys))
        }
    }

    fun setListener(listener: PullConfigStatusListener) {
        mListener = listener
    }

    interface PullConfigStatusListener {
        fun onConfigUpdate(@Status status: Int)
    }
}
