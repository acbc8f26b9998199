// Stand-in for the KLog logging library, which is not served: KLog writes to android.util.Log and
// drops what lies below the level that ILogService's config applies (info until then).
package tv.athena.klog.api

import android.util.Log

object KLog {
    @Volatile
    internal var level = Log.INFO

    fun v(tag: String, message: () -> Any) = log(Log.VERBOSE, tag, null) { message().toString() }
    fun v(tag: String, format: String, vararg args: Any?) = log(Log.VERBOSE, tag, null) { format(format, args) }
    fun d(tag: String, message: () -> Any) = log(Log.DEBUG, tag, null) { message().toString() }
    fun d(tag: String, format: String, vararg args: Any?) = log(Log.DEBUG, tag, null) { format(format, args) }
    fun i(tag: String, message: () -> Any) = log(Log.INFO, tag, null) { message().toString() }
    fun i(tag: String, format: String, vararg args: Any?) = log(Log.INFO, tag, null) { format(format, args) }
    fun w(tag: String, message: () -> Any) = log(Log.WARN, tag, null) { message().toString() }
    fun w(tag: String, format: String, vararg args: Any?) = log(Log.WARN, tag, null) { format(format, args) }
    fun e(tag: String, message: () -> Any, error: Throwable?) = log(Log.ERROR, tag, error) { message().toString() }
    fun e(tag: String, format: String, error: Throwable? = null, vararg args: Any?) =
        log(Log.ERROR, tag, error) { format(format, args) }

    private fun format(format: String, args: Array<out Any?>) = if (args.isEmpty()) format else format.format(*args)

    private inline fun log(priority: Int, tag: String, error: Throwable?, message: () -> String) {
        if (priority >= level) {
            Log.println(priority, tag, message() + (error?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        }
    }
}

enum class LogLevel(val priority: Int) {
    LEVEL_DEBUG(Log.DEBUG)
}

interface ILogService {
    fun config(): Config?

    interface Config {
        fun logLevel(level: LogLevel): Config?
        fun apply()
    }
}

class LogService : ILogService, ILogService.Config {
    private var level = KLog.level

    override fun config() = this

    override fun logLevel(level: LogLevel): ILogService.Config {
        this.level = level.priority
        return this
    }

    override fun apply() {
        KLog.level = level
    }
}
