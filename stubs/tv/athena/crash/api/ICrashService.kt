// Stand-in for the crash-report service, which is not served: it keeps the app id that reports
// would carry, and sends nothing.
package tv.athena.crash.api

interface ICrashService {
    fun config(): Config?

    interface Config {
        fun setAppId(appId: String)
    }
}

class CrashService : ICrashService, ICrashService.Config {
    var reportAppId: String? = null

    override fun config() = this

    override fun setAppId(appId: String) {
        reportAppId = appId
    }
}
