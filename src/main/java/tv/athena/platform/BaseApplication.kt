/*
 * Sets up an app at startup in two phases. attachBaseContext records runtime info and, if the
 * subclass enables it, passes multidex install to LoadDexHelper with the activity class and
 * process suffix from the overridable getters. onCreate then runs setup only in the process whose
 * name equals the package name. There it wires logging, configures the crash service, runs initSdk
 * and posts delayTask to run five seconds later. Subclasses supply enableMultiDex, delayTask,
 * crashAppId and isDebugger.
 */
package tv.athena.platform

import android.app.Application
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import tv.athena.core.axis.Axis
import tv.athena.crash.api.ICrashService
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.KLog
import tv.athena.klog.api.LogLevel
import tv.athena.platform.multidex.LoadDexActivity
import tv.athena.platform.multidex.LoadDexHelper
import tv.athena.util.FP
import tv.athena.util.ProcessorUtils
import tv.athena.util.RuntimeInfo
import tv.athena.util.log.UILog
import tv.athena.util.log.ULog

/**
 * Base application class.
 */

abstract class BaseApplication : Application() {
    companion object {
        const val TAG = "BaseApplication"
    }

    /**
     * Runtime info is recorded before multidex install, so the install path and anything after it
     * can already read it.
     */
    protected override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        initRuntimeInfo()
        if (enableMultiDex()) {
            LoadDexHelper.installMultiDex(this, base, getMultiDexActivity(), getMultiDexProcess())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Every other process, the multidex helper process included, skips all of this setup; a
        // null process name never equals the package name.
        if (TextUtils.equals(packageName, ProcessorUtils.getMyProcessName())) {
            // Logging is wired first, so crash and SDK setup can already log through KLog and
            // ULog.
            initService()
            initCrash()
            initSdk()
            // delayTime is 5 * 1000 = 5000 ms. The runnable runs on mHandler's looper, which is
            // the main one because the field is created while the application is constructed.
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    delayTask()
                }
            }, delayTime)
            KLog.v(TAG) {
                "log init finished"
            }
        }
    }

    /**
     * LoadDexHelper matches this with contains against the current process name, so it acts as a
     * suffix of the full process name.
     */
    open fun getMultiDexProcess(): String {
        return ":athena_async_multiDex_load"
    }

    open fun getMultiDexActivity(): Class<*> {
        return LoadDexActivity::class.java
    }

    /**
     * Whether multi dex should be installed in attachBaseContext.
     */
    abstract fun enableMultiDex(): Boolean

    /**
     * Runs delayed after onCreate in the main process.
     */
    abstract fun delayTask()

    open fun initSdk() {}

    private fun initRuntimeInfo() {
        // A null process name is stored as an empty string.
        RuntimeInfo.appContext(this)
                .packageName(this.packageName)
                .processName(ProcessorUtils.getMyProcessName() ?: "")
                .isDebuggable(isDebugger())
                .isMainProcess(FP.eq(RuntimeInfo.sPackageName, RuntimeInfo.sProcessName))
    }

    private fun initCrash() {
        Axis.getService(ICrashService::class.java)?.config()?.setAppId(crashAppId())
    }

    abstract fun crashAppId(): String

    abstract fun isDebugger(): Boolean

    private fun initService() {
        // Returning false from userLogDefaultConfig leaves the log service's level untouched.
        if (userLogDefaultConfig()) {
            Axis.getService(ILogService::class.java)?.config()?.logLevel(LogLevel.LEVEL_DEBUG)?.apply()
        }
        // Routes every ULog call to the matching KLog method with the same tag, lambda or format,
        // and arguments.
        ULog.setMLogImpl(object : UILog {
            override fun v(tag: String, message: () -> Any) {
                KLog.v(tag, message)
            }

            override fun v(tag: String, format: String, vararg args: Any?) {
                KLog.v(tag, format, *args)
            }

            override fun i(tag: String, message: () -> Any) {
                KLog.i(tag, message)
            }

            override fun i(tag: String, format: String, vararg args: Any?) {
                KLog.i(tag, format, *args)
            }

            override fun d(tag: String, message: () -> Any) {
                KLog.d(tag, message)
            }

            override fun d(tag: String, format: String, vararg args: Any?) {
                KLog.d(tag, format, *args)
            }

            override fun w(tag: String, message: () -> Any) {
                KLog.w(tag, message)
            }

            override fun w(tag: String, format: String, vararg args: Any?) {
                KLog.w(tag, format, *args)
            }

            override fun e(tag: String, message: () -> Any, error: Throwable?) {
                KLog.e(tag, message, error)
            }

            override fun e(tag: String, format: String, error: Throwable?, vararg args: Any?) {
                KLog.e(tag, format, error, *args)
            }

        })
    }

    /**
     * Whether to apply the default log config (debug level).
     * @return true to apply it.
     */
    open fun userLogDefaultConfig(): Boolean {
        return true
    }

    private val mHandler: Handler = Handler()

    private val delayTime: Long = 5 * 1000
}
