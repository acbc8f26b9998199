/*
 * Sly message that names the changed keys of one bssCode. hadChanged needs the code to match and
 * the key to be listed.
 */
package tv.athena.config.manager.event

import android.text.TextUtils
import tv.athena.core.sly.SlyMessage

/**
 * Description：配置中心配置项改变事件通知
 */
class ConfigChangedEvent(var bssCode: String, var keys: List<String>) : SlyMessage {
    fun hadChanged(changeBssCode: String, key: String): Boolean {
        return TextUtils.equals(changeBssCode, bssCode) && keys.contains(key)
    }
}
