/*
 * Checks BaseApplication's startup under Robolectric through TestApp, whose hooks count their
 * calls and whose fields choose multidex and the default log config. Robolectric starts one
 * TestApp per test, and launch starts a further one. The multidex tests set Build.VERSION.SDK_INT
 * to 19 by reflection and get the loader's answer through a Messenger. SDK_INT and the process
 * name are static state, so tearDown puts them back after each test.
 */
package tv.athena.platform

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper.getMainLooper
import android.os.Messenger
import android.util.Log
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import tv.athena.core.axis.Axis
import tv.athena.crash.api.CrashService
import tv.athena.crash.api.ICrashService
import tv.athena.klog.api.KLog
import tv.athena.platform.multidex.LoadDexActivity
import tv.athena.platform.multidex.LoadDexHelper
import tv.athena.util.RuntimeInfo
import tv.athena.util.log.ULog
import tv.athena.util.pref.CommonPref

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplicationTest.TestApp::class)
class BaseApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication() as TestApp
    private val mainLooper get() = shadowOf(getMainLooper())

    open class TestApp : BaseApplication() {
        var multiDex = false
        var logDefaults = true
        var sdkInits = 0
        var delayedTasks = 0

        override fun enableMultiDex() = multiDex
        override fun delayTask() { delayedTasks++ }
        override fun initSdk() { sdkInits++ }
        override fun crashAppId() = "crash-app-id"
        override fun isDebugger() = true
        override fun userLogDefaultConfig() = logDefaults
        fun attach(base: Context) = attachBaseContext(base)
    }

    /**
     * A loader activity of the test's own, to check that installMultiDex hooks a class other than
     * LoadDexActivity.
     */
    class CustomLoader : Activity()

    /** Its install throws: the stand-in MultiDex reads the package name of the context given. */
    class FailingLoader : Activity() {
        override fun getApplicationContext(): Context = object : ContextWrapper(null) {
            override fun getPackageName(): String = throw IllegalStateException("install failed")
        }
    }

    /**
     * Attaches on another thread and joins for at most 3 s, so a start that waits for a loader
     * fails the assertion instead of hanging. onCreate then runs on the test thread.
     */
    private fun launch(multiDex: Boolean = false, logDefaults: Boolean = true): TestApp {
        val launched = TestApp().apply { this.multiDex = multiDex; this.logDefaults = logDefaults }
        val attaching = thread { launched.attach(app.baseContext) }
        attaching.join(3000)
        assertFalse("the launch waits", attaching.isAlive)
        return launched.apply { onCreate() }
    }

    /**
     * Polls [value] every 10 ms, up to 1000 times (about 10 s), and returns the first non-null
     * result.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(1000) { value()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** Stops once the loader's answer is on the main looper: idling it would run System.exit. */
    private fun awaitLoaderFinish() = waitFor { if (mainLooper.isIdle) null else true }

    /** The intent that starts a loader activity, with a Messenger that counts down [answered]. */
    private fun loaderIntent(answered: CountDownLatch): Intent {
        // The answer is handled on its own HandlerThread, so the latch counts down while the main
        // looper is not being idled.
        val looper = HandlerThread("answers").apply { start() }.looper
        val messenger = Messenger(Handler(looper) { answered.countDown(); true })
        return Intent().putExtra(LoadDexHelper.LOAD_DEX_MESSAGE, messenger)
    }

    private fun setSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @After
    fun tearDown() {
        setSdk(35)
        // Back to the package name, so the next test's application again counts as the main
        // process.
        ShadowApplication.setProcessName(app.packageName)
    }

    @Test
    fun mainProcessStartSetsUpTheApp() {
        assertSame(app, RuntimeInfo.getSAppContext())
        assertEquals("tv.athena.platform", RuntimeInfo.sPackageName)
        assertTrue(RuntimeInfo.sIsMainProcess && RuntimeInfo.sIsDebuggable)
        // DEBUG because TestApp keeps userLogDefaultConfig true;
        // logLevelStaysWithoutTheDefaultLogConfig shows the level left alone without it.
        assertEquals(Log.DEBUG, KLog.level)
        ULog.i("ulog", "routed %s", "to KLog")
        // ULog's format arguments are applied, and the line reaches the Android log under its own
        // tag.
        assertEquals("routed to KLog", ShadowLog.getLogsForTag("ulog").single().msg)
        assertEquals("crash-app-id", (Axis.getService(ICrashService::class.java) as CrashService).reportAppId)
        assertEquals(1, app.sdkInits)
        // delayTask runs once, later than 4 s and no later than 5 s after the start.
        mainLooper.idleFor(Duration.ofSeconds(4))
        assertEquals(0, app.delayedTasks)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, app.delayedTasks)
    }

    @Test
    fun otherProcessSkipsTheSetUp() {
        // A process name with a suffix after the package marks a secondary process, where neither
        // initSdk nor delayTask runs, even after 5 s.
        ShadowApplication.setProcessName(app.packageName + ":other")
        val other = launch()
        mainLooper.idleFor(Duration.ofSeconds(5))
        assertFalse(RuntimeInfo.sIsMainProcess)
        assertEquals(0, other.sdkInits + other.delayedTasks)
    }

    @Test
    fun logLevelStaysWithoutTheDefaultLogConfig() {
        KLog.level = Log.INFO
        launch(logDefaults = false)
        assertEquals(Log.INFO, KLog.level)
    }

    @Test
    fun fromSdk21MultiDexIsLeftToTheRuntime() {
        launch(multiDex = true)
        // Without a lowered SDK_INT, no loader activity starts and no log appears under the tag
        // MultiDex, which install would write.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("MultiDex").isEmpty())
    }

    @Test
    fun firstLaunchOfAVersionWaitsForTheLoader() {
        setSdk(19)
        val first = TestApp().apply { multiDex = true }
        val attaching = thread { first.attach(app.baseContext) }
        // At SDK 19, the first start of a version opens LoadDexActivity, and attach blocks until
        // that activity has been created.
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(LoadDexActivity::class.java.name, intent.component!!.className)
        assertTrue(attaching.isAlive)
        Robolectric.buildActivity(LoadDexActivity::class.java, intent).create()
        attaching.join(3000)
        assertFalse(attaching.isAlive)
        // The version name is then marked as loaded, so the second launch below neither starts the
        // loader nor blocks.
        assertTrue(CommonPref.instance()!!.getBoolean(BuildConfig.VERSION_NAME, false))
        awaitLoaderFinish()
        launch(multiDex = true)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun loaderProcessInstallsMultiDexAndHooksACustomLoader() {
        setSdk(19)
        ShadowApplication.setProcessName(app.packageName + ":athena_async_multiDex_load")
        LoadDexHelper.installMultiDex(app, app.baseContext, CustomLoader::class.java, app.getMultiDexProcess())
        // One MultiDex log entry means install ran once in this process.
        assertEquals(1, ShadowLog.getLogsForTag("MultiDex").size)
        val answered = CountDownLatch(1)
        Robolectric.buildActivity(CustomLoader::class.java, loaderIntent(answered)).create()
        // CustomLoader, started with the Messenger, answers within 3 s, which shows that
        // installMultiDex hooked it.
        assertTrue(answered.await(3, SECONDS))
        awaitLoaderFinish()
    }

    @Test
    fun loaderAnswersAlsoWhenTheInstallFails() {
        val answered = CountDownLatch(1)
        // install throws in FailingLoader, yet executeLoadDex still answers the Messenger.
        LoadDexHelper.executeLoadDex(Robolectric.buildActivity(FailingLoader::class.java, loaderIntent(answered)).get())
        awaitLoaderFinish()
        mainLooper.idle()
        assertTrue(answered.await(3, SECONDS))
    }
}
