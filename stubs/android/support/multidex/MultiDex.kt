// Stand-in for the support library's MultiDex, which is not served: a JVM has no secondary dex
// files to install, so install only logs the call.
package android.support.multidex

import android.content.Context
import android.util.Log

object MultiDex {
    fun install(context: Context?) {
        Log.i("MultiDex", "install for ${context?.packageName}")
    }
}
