// Stand-in for the util library's log facade, which is not served: each call goes to the UILog set.
package tv.athena.util.log

interface UILog {
    fun v(tag: String, message: () -> Any)
    fun v(tag: String, format: String, vararg args: Any?)
    fun i(tag: String, message: () -> Any)
    fun i(tag: String, format: String, vararg args: Any?)
    fun d(tag: String, message: () -> Any)
    fun d(tag: String, format: String, vararg args: Any?)
    fun w(tag: String, message: () -> Any)
    fun w(tag: String, format: String, vararg args: Any?)
    fun e(tag: String, message: () -> Any, error: Throwable?)
    fun e(tag: String, format: String, error: Throwable?, vararg args: Any?)
}

object ULog {
    private var mLogImpl: UILog? = null

    fun setMLogImpl(impl: UILog) {
        mLogImpl = impl
    }

    fun v(tag: String, format: String, vararg args: Any?) = mLogImpl?.v(tag, format, *args)
    fun d(tag: String, format: String, vararg args: Any?) = mLogImpl?.d(tag, format, *args)
    fun i(tag: String, format: String, vararg args: Any?) = mLogImpl?.i(tag, format, *args)
    fun w(tag: String, format: String, vararg args: Any?) = mLogImpl?.w(tag, format, *args)
    fun e(tag: String, format: String, error: Throwable?, vararg args: Any?) = mLogImpl?.e(tag, format, error, *args)
}
