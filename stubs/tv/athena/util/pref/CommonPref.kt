// Stand-in for the util library's preferences, which are not served: the app's SharedPreferences.
package tv.athena.util.pref

import android.content.Context
import android.content.SharedPreferences
import tv.athena.util.RuntimeInfo

class CommonPref private constructor(private val prefs: SharedPreferences) {
    fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        /** Null until RuntimeInfo has the app context. */
        fun instance() = RuntimeInfo.getSAppContext()?.let {
            CommonPref(it.getSharedPreferences("CommonPref", Context.MODE_PRIVATE))
        }
    }
}
