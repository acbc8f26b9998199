/*
 * Turns the refresh broadcast into a RefreshConfigEvent posted through Sly, so a broadcast-driven
 * refresh reaches whoever listens for that message.
 */
package tv.athena.config.manager.trigger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.athena.config.manager.event.RefreshConfigEvent
import tv.athena.core.sly.Sly
import tv.athena.klog.api.KLog

/**
 * Description：ACTION_REFRESH_INTENT触发广播,update配置
 */
class RefreshConfigReceiver : BroadcastReceiver() {
                     companion object  {
                         //配置中心 刷新intent
                         const val ACTION_REFRESH_INTENT = "action.com.duowan.config.refresh"
    }
    override fun onReceive(context: Context, intent: Intent) {
        KLog.i(
            "AppConfig",
            "Receive intent: $intent"
        )
        // Every received intent is logged, but only intents with exactly this action post the
        // event. All others are ignored.
        if (ACTION_REFRESH_INTENT == intent.action) {
            Sly.postMessage(RefreshConfigEvent())
        }
    }
}
