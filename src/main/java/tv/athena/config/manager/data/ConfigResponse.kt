package tv.athena.config.manager.data

import java.io.Serializable

/**
 * The config server's answer for one bssCode; also the object that ConfigCacheSource writes.
 */
data class ConfigResponse(
    var bssCode: String = "",
    var bssVersion: Long = 0,
    var configs: MutableMap<String, String> = HashMap(),
    var deletes: MutableMap<String, String> = HashMap(),
    var extendInfo: MutableMap<String, String> = HashMap(),
) : Serializable {

    /**
     * Copies the maps, so that a later merge into [other] leaves this copy as it was.
     */
    constructor(other: ConfigResponse) : this(
        other.bssCode, other.bssVersion,
        HashMap(other.configs), HashMap(other.deletes), HashMap(other.extendInfo)
    )
}
