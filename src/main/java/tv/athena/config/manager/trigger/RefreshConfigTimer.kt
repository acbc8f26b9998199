/*
 * Schedules a repeating alarm that sends the refresh broadcast handled by RefreshConfigReceiver.
 * It schedules the alarm again whenever the refresh_interval_time config key changes. init acts
 * once per instance and runs both steps on a coroutine task after a 1000 ms delay. Each
 * rescheduling cancels the earlier alarm before setting the new one.
 */
package tv.athena.config.manager.trigger

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import tv.athena.config.manager.AppConfig
import tv.athena.config.manager.event.ConfigKeyChangedCallBack
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo
import tv.athena.util.TimeUtils
import tv.athena.util.taskexecutor.CoroutinesTask

/**
 * Description：触发更新逻辑配置
 */
class RefreshConfigTimer {
                 //jobid
    private val  JOB_ID_REFRESH_CONFIG = 11112222
     private  var mHadInit = false

    fun init() {
        if (!mHadInit) {
            mHadInit = true
            asyncInit()
        }
    }

    @SuppressLint("CheckResult")
    private fun asyncInit() {
        CoroutinesTask {
            setRepeatingAlarm()
            registerConfigChangedEvent()
        }.runDelay(1000)

    }

    /**
     * Does nothing while no application context is available, so no alarm is set in that case.
     */
    private fun setRepeatingAlarm() {
        val context = RuntimeInfo.getSAppContext()
        if (context != null) {
            setRefreshConfigAlarm(context)
        }
    }


    private fun setRefreshConfigAlarm(context: Context) {
        KLog.i("AppConfig", "set repeating refresh config Alarm  ")
        val localIntent = Intent(RefreshConfigReceiver.ACTION_REFRESH_INTENT)
        // Using the same request code and an equal intent with FLAG_UPDATE_CURRENT yields a
        // matching PendingIntent. That is what lets the cancel below remove the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context, JOB_ID_REFRESH_CONFIG,
            localIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The config value is in seconds and is converted to milliseconds. With the 6-hour default
        // that is 21600 × 1000 = 21,600,000 ms.
        val interval = AppConfig.getLong("refresh_interval_time", TimeUtils.HOURS.toSeconds(6)) * 1000
        alarmManager.cancel(pendingIntent)

        alarmManager.setRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis(),
            interval,
            pendingIntent
        ) //receive only when the phone is on.
    }


    //key发生变更，比如interval发生变更就即可调用该方法重新设置下重复alarm
    private fun registerConfigChangedEvent(){
        KLog.i(
            "AppConfig",
            "register Key %s Changed Event! ",
            "refresh_interval_time"
        )
        AppConfig.registerKeyChanged("refresh_interval_time",object: ConfigKeyChangedCallBack {
            override fun keyChanged(value: String) {
                KLog.i(
                    "AppConfig",
                    "Key %s Changed! ",
                    "refresh_interval_time"
                )
                // Reads the interval again and replaces the alarm.
                setRepeatingAlarm()
            }
        })
    }


}
