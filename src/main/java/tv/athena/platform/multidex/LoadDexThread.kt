/*
 * Background thread with its own Looper that launches the dex loading activity and waits for its
 * reply. Its Handler receives the Messenger reply, notifies the shared lock to release the blocked
 * main thread, and records in CommonPref that this app version's dex is loaded.
 */
package tv.athena.platform.multidex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.util.Log
import tv.athena.util.VersionUtil
import tv.athena.util.pref.CommonPref

class LoadDexThread constructor(base: Context?, activityClass: Class<*>, loadDexLock: Object) : Thread() {

    private lateinit var mLooper: Looper

    private lateinit var mHandler: Handler

    private var mActivityClass: Class<*> = activityClass

    private var mBaseContext: Context? = base

    private var mLoadDexLock: Object = loadDexLock

    override fun run() {
        Looper.prepare()
        mLooper = Looper.myLooper()
        // The handler is bound to this thread's looper because the main thread is blocked in wait
        // and could not process the reply.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                synchronized(mLoadDexLock) {
                    mLoadDexLock.notify()
                    // remember that the dex of this app version has been loaded
                    CommonPref.instance()?.let { pref -> pref.putBoolean(VersionUtil.getAppVersionName(mBaseContext!!), true) }
                }
            }
        }
        val messenger = Messenger(mHandler)
        val intent: Intent = Intent()
        val component = ComponentName(mBaseContext?.packageName, mActivityClass.name)
        intent.component = component
        // Needed because the activity is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(LoadDexHelper.LOAD_DEX_MESSAGE, messenger)
        Log.e("LoadDexThread", "----------LoadDexThread start in process ${Process.myPid()}----------")
        mBaseContext?.startActivity(intent)
        Looper.loop()

    }

    /**
     * Must be called only after run has set mLooper, otherwise the lateinit access throws.
     */
    fun exit() {
        mLooper.quit()
    }


}
