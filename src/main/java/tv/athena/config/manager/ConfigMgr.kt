/*
 * Wraps a ConfigDataProvider for one bssCode and counts consecutive cloud failures reported to
 * onConfigUpdate. A failure below the limit schedules a delayed retry, and a success resets the
 * count. At the limit, automatic retries stop, and a network-available call restarts pulling.
 */
package tv.athena.config.manager

import tv.athena.config.manager.data.ConfigDataProvider
import tv.athena.config.manager.trigger.RefreshConfigTimer
import tv.athena.klog.api.KLog
import tv.athena.util.taskexecutor.CoroutinesTask

class ConfigMgr(var bssCode: String) : ConfigDataProvider.PullConfigStatusListener {
  private val MAX_RETRY_TIMES = 5
  private var mContinuousFailCount = 0
  private var mProvider: ConfigDataProvider

  init {
    mProvider = ConfigDataProvider(bssCode, this)
    RefreshConfigTimer().init()
  }

  fun getConfigs() = mProvider.getConfigs()
  fun refreshConfig() = mProvider.refreshConfig()
  fun refreshConfigByNetworkChanged() {
    KLog.i(AppConfig.TAG, "Network available! Fail Count: %d ", mContinuousFailCount)
    // Only pulls once automatic retries have stopped.
    if (mContinuousFailCount >= MAX_RETRY_TIMES) {
      mProvider.refreshConfig()
    }
  }

  override fun onConfigUpdate(status: Int) {
    if (status == ConfigDataProvider.STATUS_CLOUD_SUCCESS) {
      mContinuousFailCount = 0
      KLog.i(AppConfig.TAG, "Config update Success ")
    } else if (status == ConfigDataProvider.STATUS_CLOUD_FAILED) {
      mContinuousFailCount++
      KLog.i(AppConfig.TAG, "Config update Fail Count: %d ", mContinuousFailCount)

      if (mContinuousFailCount < MAX_RETRY_TIMES) {
        // 2 shl n equals 2^(n+1), so failures 1 to 4 wait 4, 8, 16 and 32 seconds.
        val delayRetry = 1000L * (2 shl mContinuousFailCount)
        CoroutinesTask {
          mProvider.refreshConfig()
        }.runDelay(delayRetry)
      }
    }
  }

}
