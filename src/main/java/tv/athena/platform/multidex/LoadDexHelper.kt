/*
 * Coordinates MultiDex install across two processes below API 21. In the main process, the first
 * launch of an app version blocks on mLoadDexLock while a LoadDexThread starts the loading
 * activity. That activity installs dex in its own process, replies through a Messenger and exits,
 * after which the main process installs MultiDex. In the process whose name contains the given
 * suffix, a custom activity class is hooked through lifecycle callbacks to run the same
 * executeLoadDex.
 */
package tv.athena.platform.multidex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.support.multidex.MultiDex
import android.text.TextUtils
import android.util.Log
import tv.athena.klog.api.KLog
import tv.athena.util.ProcessorUtils
import tv.athena.util.VersionUtil
import tv.athena.util.pref.CommonPref
import tv.athena.util.taskexecutor.CoroutinesTask
import tv.athena.util.taskexecutor.heavy

object LoadDexHelper {

    /**
     * Intent extra key under which LoadDexThread passes its Messenger and executeLoadDex reads it
     * back.
     */
    val LOAD_DEX_MESSAGE = "LOAD_DEX_MESSAGE"

    private val TAG = "LoadDexHelper"

    /**
     * Shared monitor: waitForSyncLoadDex waits on it and LoadDexThread's handler notifies it.
     */
    private val mLoadDexLock = Object()

    fun installMultiDex(application: Application, base: Context?, activityClass: Class<*>, processName: String): Unit {
        // API 21 and above load secondary dex natively, so nothing is done.
        if (Build.VERSION.SDK_INT >= 21) {
            return
        }
        if (TextUtils.equals(application.packageName, ProcessorUtils.getMyProcessName())) {
            val pref = CommonPref.instance()
            if (pref != null) {
                // The flag is keyed by the app version name and set by LoadDexThread after a
                // reply, so the main process waits once per version. With no pref instance it goes
                // straight to install.
                if (pref.getBoolean(VersionUtil.getAppVersionName(base!!), false) == false) {
                    Log.e(TAG, "waitForSyncLoadDex in process " + Process.myPid())
                    waitForSyncLoadDex(base, activityClass)
                }
            }
            Log.e(TAG, "MultiDex.install in process " + Process.myPid())
            MultiDex.install(base)
        } else {
            // LoadDexActivity calls executeLoadDex itself in onCreate, so callbacks are registered
            // only for a different activity class, and only in the helper process.
            if (isMultiDexProcess(processName) && activityClass != LoadDexActivity::class.java) {
                application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                        if (activity?.javaClass == activityClass) {
                            executeLoadDex(activity)
                        }
                    }

                    override fun onActivityStarted(activity: Activity?) {
                    }

                    override fun onActivityResumed(activity: Activity?) {
                    }

                    override fun onActivityPaused(activity: Activity?) {
                    }

                    override fun onActivityStopped(activity: Activity?) {
                    }

                    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
                    }

                    override fun onActivityDestroyed(activity: Activity?) {
                    }

                })
            }
            Log.e(TAG, "MultiDex.install in process " + Process.myPid())
            // Every non-main process, the helper one included, also installs MultiDex itself.
            MultiDex.install(base)

        }
    }

    /**
     * Installs the dex files on a background task, then sends an empty Message through the
     * messenger from the intent, also when the install fails. This wakes the main process
     * waiting in waitForSyncLoadDex.
     */
    fun executeLoadDex(activity: Activity) {
        val messenger = activity.intent.getParcelableExtra<Messenger>(LOAD_DEX_MESSAGE)
        heavy {
            MultiDex.install(activity.applicationContext)
            Log.e(TAG, "MultiDex.install success in process " + Process.myPid())
            // The empty Message only signals completion; LoadDexThread's handler never reads its
            // contents.
            messenger.send(Message())
        }.onError {
            Log.e(TAG, "MultiDex.install fail in process " + Process.myPid())
            // Still answers, so the waiting main process wakes and installs MultiDex itself.
            messenger.send(Message())
        }.runOn(CoroutinesTask.BG)
                .onResponse {
                    activity.finish()
                    // Exiting the whole process ends the helper once the main process has been
                    // answered.
                    System.exit(0)
                }.run()
    }

    /**
     * Blocks until the dex loading activity reports back through the thread's messenger.
     */
    private fun waitForSyncLoadDex(base: Context, clazz: Class<*>) {
        val thread = LoadDexThread(base, clazz, mLoadDexLock)
        thread.start()
        synchronized(mLoadDexLock) {
            try {
                Log.e(TAG, "mLoadDexLock.wait() in process " + Process.myPid())
                mLoadDexLock.wait()
            } catch (e: InterruptedException) {
                KLog.e(TAG, e.toString())
            }
        }
        Log.e(TAG, "mLoadDexLock notify in process " + Process.myPid())
        // Quits the thread's looper so the thread ends. mLooper is already set here because the
        // notify came from a handler on that looper.
        thread.exit()
    }

    private fun isMultiDexProcess(processName: String): Boolean {
        return ProcessorUtils.getMyProcessName()?.contains(processName) ?: false
    }
}
