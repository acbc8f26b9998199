/*
 * Collects app and device details once, when the object is built, and flattens them into an
 * ordered string map along with the caller's bssCode, bssVersion and bssMode.
 * IDataSource.getConfigs receives this request.
 */
package tv.athena.config.manager.data

import android.os.Build
import tv.athena.config.manager.AppConfig
import tv.athena.util.AppMetaDataUtil
import tv.athena.util.NetworkUtils
import tv.athena.util.RuntimeInfo
import tv.athena.util.VersionUtil

class ConfigRequest(
    var bssCode: String = AppConfig.mBssCode,
    var bssVersion: Long = 0,
    private val bssMode: String = "all",
) {
                           private lateinit var version: String
                           private lateinit var client: String

                           private lateinit var osVersion: String

                           private lateinit var market: String

                           private lateinit var net: String

                           private lateinit var isp: String

                           private lateinit var model: String

    //额外信息来自上面这些之外的信息
    private val extendInfo = mutableMapOf<String, String>()

    init {
        // Every lookup here depends on RuntimeInfo's application context. Because of the !!,
        // building a request throws NullPointerException if that context is not set yet.
        version = VersionUtil.getLocalVer(RuntimeInfo.getSAppContext()!!)
            .versionNameWithoutSnapshot
        client = "android"
        osVersion = Build.VERSION.RELEASE
        market = AppMetaDataUtil.getChannelID(RuntimeInfo.getSAppContext()!!)
        net = NetworkUtils.getNetworkName(RuntimeInfo.getSAppContext()!!)
        isp = NetworkUtils.getOperator(RuntimeInfo.getSAppContext()!!)
        model = Build.MODEL
    }

    /**
     * Builds a new LinkedHashMap on each call, so keys come out in the order written below.
     * bssVersion is turned into a string: the default 0 becomes "0", and bssMode defaults to
     * "all".
     */
    fun parseRequestMap(): Map<String, String> {
        val requestMap = LinkedHashMap<String, String>()
        requestMap["bssCode"] = bssCode
        requestMap["bssVersion"] = bssVersion.toString()
        requestMap["bssMode"] = bssMode
        requestMap["version"] = version
        requestMap["client"] = client
        requestMap["osVersion"] = osVersion
        requestMap["market"] = market
        requestMap["net"] = net
        requestMap["isp"] = isp
        requestMap["model"] = model
        return requestMap
    }


}
