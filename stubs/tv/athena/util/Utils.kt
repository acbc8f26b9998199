// Stand-ins for the util library, which is not served: each reads what it names from the
// Android framework, or from Gson for JsonParser.
package tv.athena.util

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit

object RuntimeInfo {
    private var sAppContext: Context? = null
    var sPackageName = ""
    var sProcessName = ""
    var sIsDebuggable = false
    var sIsMainProcess = false

    fun getSAppContext() = sAppContext
    fun appContext(context: Context) = apply { sAppContext = context }
    fun packageName(name: String) = apply { sPackageName = name }
    fun processName(name: String) = apply { sProcessName = name }
    fun isDebuggable(debuggable: Boolean) = apply { sIsDebuggable = debuggable }
    fun isMainProcess(mainProcess: Boolean) = apply { sIsMainProcess = mainProcess }
}

object ProcessorUtils {
    /** The name that the framework started this process under. */
    fun getMyProcessName(): String? = Application.getProcessName()
}

object FP {
    fun eq(a: Any?, b: Any?) = a == b
}

object JsonParser {
    private val gson = Gson()

    fun <T> parseObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}

object TimeUtils {
    val MINUTES = TimeUnit.MINUTES
    val HOURS = TimeUnit.HOURS
}

object StorageUtils {
    fun getCacheDir(context: Context): File = context.cacheDir
}

object AppMetaDataUtil {
    /** The channel that the manifest's meta-data "channel" names, or "". */
    fun getChannelID(context: Context): String = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("channel") ?: ""
}

object NetworkUtils {
    fun getNetworkName(context: Context): String =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.typeName ?: "none"

    fun getOperator(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName ?: ""
}

object VersionUtil {
    class Ver(val versionNameWithoutSnapshot: String)

    fun getLocalVer(context: Context) = Ver(getAppVersionName(context).removeSuffix("-SNAPSHOT"))

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
