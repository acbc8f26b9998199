package tv.athena.config.manager

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import tv.athena.annotation.MessageBinding
import tv.athena.config.manager.event.ConfigChangedEvent
import tv.athena.config.manager.event.ConfigKeyChangedCallBack
import tv.athena.core.axis.Axis
import tv.athena.core.sly.Sly
import tv.athena.http.api.IHttpService
import tv.athena.klog.api.KLog
import tv.athena.util.JsonParser

object AppConfig {
  const val TAG = "AppConfig"

  const val BASE_URL_KEY = "AppConfig_EnvHost_Key"

  /**
   * 测试环境的域名配置
   */
  const val DEV_HOST = "https://config-test.example"
  /**
   * 灰度环境的域名配置
   */
  const val TEST_HOST = "https://config-test.example"
  /**
   * 生产环境的域名配置
   */
  const val PRODUCT_HOST = "https://config.example"

  private lateinit var mConfigMgr: ConfigMgr
  lateinit var mBssCode: String
  private lateinit var mConfigMap: MutableMap<String, MutableList<ConfigKeyChangedCallBack>>

  /**
   * init http env key
   */
  fun initConfigs(bssCode: String, baseUrl: String = PRODUCT_HOST) {
    // Registers the host that ConfigApi resolves through BASE_URL_KEY.
    Axis.getService(IHttpService::class.java)!!.config().putBaseUrlMapping(BASE_URL_KEY, baseUrl)

    // Every getter and registration reads these lateinit fields, so calling them before
    // initConfigs throws UninitializedPropertyAccessException.
    mConfigMgr = ConfigMgr(bssCode)
    mBssCode = bssCode
    mConfigMap = ConcurrentHashMap()

    Sly.subscribe(this)
  }

  /**
   * config api set base url
   * @param baseUrl base url
   */
  fun setConfigEnvHost(baseUrl: String) {
    Axis.getService(IHttpService::class.java)!!.config().putBaseUrlMapping(BASE_URL_KEY, baseUrl)
  }

  /**
   * get string by key return
   * @param key key
   * @param defVal defaultval if get null
   * @return String
   */
  fun getString(key: String, defVal: String): String {
    return mConfigMgr.getConfigs()[key] ?: defVal
  }

  /**
   * get <T> Bean by key & class
   * @param key cfg key
   * @param clazz target type
   * @return clazz value
   */
  fun <T> get(key: String, clazz: Class<T>): T? {
    return get(key, clazz, null)
  }

  /**
   * get <T> Bean by key & class
   * @param key cfg key
   * @param defVal default return
   * @return T
   */
  fun <T> get(key: String, clazz: Class<T>, defVal: T?): T? {
    // Returns defVal both for a missing key and for a value that fails JSON parsing; parse
    // failures are logged.
    mConfigMgr.getConfigs()[key]?.let {
      try {
        return JsonParser.parseObject(it, clazz)
      } catch (e: Exception) {
        KLog.e(TAG, "Json Syntax Eception: $key", e)
        return defVal
      }
    }

    return defVal
  }

  /**
   * get Long by key
   * @param key cfg key
   * @param defVal default return
   * @return Long
   */
  fun getLong(key: String, defVal: Long): Long {
    return kotlin.runCatching {
      // A missing key reads as "", which fails to parse, so defVal is returned; the same applies
      // to non-numeric values.
      java.lang.Long.valueOf(getString(key, ""))
    }.getOrDefault(defVal)
  }

  /**
   * get int by key
   * @param key cfg key
   * @param defVal default return
   * @return Int
   */
  fun getInt(key: String, defVal: Int): Int {
    return kotlin.runCatching {
      Integer.valueOf(getString(key, ""))
    }.getOrDefault(defVal)
  }

  /**
   * get boolean by key
   * @param key cfg key
   * @param defVal default return
   * @return boolean
   */
  fun getBoolean(key: String, defVal: Boolean): Boolean {
    return kotlin.runCatching {
      // Only integers count: "1" gives true, "0" or "-1" gives false, and "true" is not an integer
      // so it gives defVal.
      Integer.valueOf(getString(key, "")) > 0
    }.getOrDefault(defVal)
  }

  @MessageBinding(scheduler = 0)
  fun onRefreshConfigEvent(changedEvent: ConfigChangedEvent) {
    KLog.d(TAG, "onRefreshConfigEvent")
    // 配置变更通知
    synchronized(AppConfig::class.java) {
      mConfigMap.keys.forEach { key ->
        if (changedEvent.hadChanged(mBssCode, key)) {
          mConfigMap[key]?.let {
            for (item in it.toList()) {
              item.keyChanged(getString(key, ""))
            }
          }
        }
      }
    }
  }

  fun refreshConfig() = mConfigMgr.refreshConfig()
  fun refreshConfigByNetworkChanged() = mConfigMgr.refreshConfigByNetworkChanged()

  fun registerKeyChanged(key: String, callBack: ConfigKeyChangedCallBack) {
    synchronized(AppConfig::class.java) {
      // Duplicates are not checked, so registering the same callback twice makes it fire twice per
      // change.
      if (mConfigMap[key] == null) {
        val list = ArrayList<ConfigKeyChangedCallBack>()
        list.add(callBack)
        mConfigMap[key] = list
      } else {
        mConfigMap[key]?.add(callBack)
      }
    }
  }

  fun unRegisterKeyChanged(key: String, callBack: ConfigKeyChangedCallBack) {
    synchronized(AppConfig::class.java) {
      if (mConfigMap[key] != null) {
        // Removes only the first matching occurrence, and the key stays in the map even when its
        // list becomes empty.
        mConfigMap[key]?.remove(callBack)
      }
    }
  }
}
