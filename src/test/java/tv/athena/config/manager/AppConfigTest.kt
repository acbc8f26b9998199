/*
 * Checks AppConfig end to end under Robolectric against a local ConfigServer, with each test's
 * method name as its bssCode. A test writes configs with serve, starts or refreshes AppConfig,
 * then runs the main looper and moves Robolectric's clock until a value or a log line shows the
 * outcome. Fetches answer from another thread, and their callbacks wait on the main looper. Log
 * lines are counted exactly, so one logged more often than expected fails a test. A test must also
 * move the clock a minute past the last fetch before it refreshes again.
 */
package tv.athena.config.manager

import android.app.AlarmManager
import android.content.Context
import android.os.Looper.getMainLooper
import com.google.gson.Gson
import configserver.ConfigServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.athena.config.manager.event.ConfigChangedEvent
import tv.athena.config.manager.event.ConfigKeyChangedCallBack
import tv.athena.config.manager.event.RefreshConfigEvent
import tv.athena.core.axis.Axis
import tv.athena.core.sly.Sly
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.LogLevel
import tv.athena.util.RuntimeInfo

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val name = TestName()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One bssCode per test method keeps each test's server entry and its cache file
     * config_<bssCode>.dat apart from those of every other test.
     */
    private val bss get() = name.methodName
    private lateinit var data: File
    private lateinit var server: ConfigServer

    @Before
    fun setUp() {
        RuntimeInfo.appContext(app)
        // The debug log level that BaseApplication applies: the tests follow the config jobs' logs.
        Axis.getService(ILogService::class.java)?.config()?.logLevel(LogLevel.LEVEL_DEBUG)?.apply()
        // Robolectric's clock starts 100 ms after boot, inside the one-minute throttle: run as on a
        // device that has been up a while.
        later(Duration.ofMinutes(1))
        data = tmp.newFile()
        server = ConfigServer(data)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Writes {bss: {bssVersion: 1, configs: ...}} to [file]. The server reads that file at each
     * request, so a new serve changes the next fetch's answer without a restart.
     */
    private fun serve(configs: Map<String, String>, file: File = data) =
        file.writeText(Gson().toJson(mapOf(bss to mapOf("bssVersion" to 1, "configs" to configs))))

    private fun later(duration: Duration) = shadowOf(getMainLooper()).idleFor(duration)

    /**
     * Polls up to 1000 times, about 10 s. Each round runs the main looper's pending tasks, then
     * sleeps so that fetch threads can post their answers.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    private fun start(configs: Map<String, String>) {
        serve(configs)
        AppConfig.initConfigs(bss, server.url)
        idleUntil { logged("request cloud config Success") == 1 }
    }

    @Test
    fun startFetchesTheConfigs() {
        serve(mapOf("greeting" to "hello"))
        AppConfig.initConfigs(bss, server.url)
        idleUntil { AppConfig.getString("greeting", "") == "hello" }
    }

    @Test
    fun gettersReadTypedValues() {
        // Booleans are served as "1" and "0", and item is a JSON object that get parses into an
        // Item.
        start(mapOf("s" to "text", "i" to "42", "l" to "12345678901", "on" to "1", "off" to "0",
            "item" to """{"name":"box","count":3}"""))
        assertEquals("text", AppConfig.getString("s", "def"))
        assertEquals(42, AppConfig.getInt("i", 0))
        assertEquals(12345678901L, AppConfig.getLong("l", 0))
        assertTrue(AppConfig.getBoolean("on", false))
        assertFalse(AppConfig.getBoolean("off", true))
        assertEquals(Item("box", 3), AppConfig.get("item", Item::class.java))
    }

    @Test
    fun gettersFallBackToTheirDefaults() {
        start(mapOf("word" to "abc", "t" to "true", "bad" to "{\"name\":"))
        assertEquals("def", AppConfig.getString("missing", "def"))
        assertEquals(7, AppConfig.getInt("missing", 7))
        assertEquals(7, AppConfig.getInt("word", 7))
        assertEquals(8L, AppConfig.getLong("word", 8L))
        // Both defaults come back for "t", so the text "true" is not read as true; only the "1" of
        // the test above is.
        assertTrue(AppConfig.getBoolean("t", true))
        assertFalse(AppConfig.getBoolean("t", false))
        // Malformed JSON gives the default passed, and a missing key with no default gives null.
        assertEquals(Item("def"), AppConfig.get("bad", Item::class.java, Item("def")))
        assertNull(AppConfig.get("missing", Item::class.java))
    }

    @Test
    fun keyCallbacksGetChangedValuesOnly() {
        start(mapOf("a" to "1", "b" to "1", "c" to "1"))
        val told = mutableListOf<String>()
        AppConfig.registerKeyChanged("a") { told += "a=$it" }
        lateinit var once: ConfigKeyChangedCallBack
        once = ConfigKeyChangedCallBack { told += "once=$it"; AppConfig.unRegisterKeyChanged("b", once) }
        AppConfig.registerKeyChanged("b", once)
        AppConfig.registerKeyChanged("b") { told += "b=$it" }
        val gone = { v: String -> told += "c=$v" }
        AppConfig.registerKeyChanged("c", gone)
        AppConfig.unRegisterKeyChanged("c", gone)
        serve(mapOf("a" to "1", "b" to "2", "c" to "2", "d" to "new"))
        later(Duration.ofMinutes(1))
        AppConfig.refreshConfig()
        idleUntil { told.isNotEmpty() }
        // Both callbacks of b run in the order they were registered, each with the new value. once
        // removes itself during its own call without skipping the callback after it. The unchanged
        // a, the unregistered c and the new d tell nothing.
        assertEquals(listOf("once=2", "b=2"), told)
    }

    @Test
    fun keyCallbacksOnlyForTheOwnBssCode() {
        start(mapOf("a" to "1"))
        val told = mutableListOf<String>()
        AppConfig.registerKeyChanged("a") { told += it }
        // An event for another bssCode reaches no callback; Sly delivers on the main looper, hence
        // the idle after each post.
        Sly.postMessage(ConfigChangedEvent("other", listOf("a")))
        shadowOf(getMainLooper()).idle()
        assertEquals(emptyList<String>(), told)
        Sly.postMessage(ConfigChangedEvent(bss, listOf("a")))
        shadowOf(getMainLooper()).idle()
        // The event carries only key names, so the callback gets the value that AppConfig holds
        // for the key.
        assertEquals(listOf("1"), told)
    }

    @Test
    fun refreshFetchesAgainAtMostOnceAMinuteAndReadsTheCacheOnlyFirst() {
        start(mapOf("k" to "1"))
        serve(mapOf("k" to "2"))
        // 59 s after the start's fetch, the refresh is refused and logged; one second later, at 60
        // s, it fetches.
        later(Duration.ofSeconds(59))
        AppConfig.refreshConfig()
        assertEquals(1, logged("refresh too frequently"))
        later(Duration.ofSeconds(1))
        AppConfig.refreshConfig()
        idleUntil { AppConfig.getString("k", "") == "2" }
        serve(mapOf("k" to "3"))
        later(Duration.ofMinutes(1))
        Sly.postMessage(RefreshConfigEvent())
        idleUntil { AppConfig.getString("k", "") == "3" }
        // Of the start and the two refreshes, only the start read the cache.
        assertEquals(1, logged("request Cache config Start"))
    }

    @Test
    fun fetchedConfigsAreCachedPerBssCodeForTheNextStart() {
        start(mapOf("k" to "cached"))
        val cache = File(app.cacheDir, "config/config_$bss.dat")
        idleUntil { cache.length() > 0 }
        // With the server down, the next start can get k only from this bssCode's cache file.
        server.stop()
        AppConfig.initConfigs(bss, server.url)
        idleUntil { logged("request cache config Success") == 1 }
        assertEquals("cached", AppConfig.getString("k", ""))
        AppConfig.initConfigs("otherBss", server.url)
        idleUntil { logged("request cache config Failed: otherBss") == 1 }
        // A start under a bssCode with no cache file fails its cache read and drops the configs of
        // the earlier bssCode.
        assertEquals("", AppConfig.getString("k", ""))
    }

    @Test
    fun failedFetchesRetryAfter4To32SecondsThenStop() {
        AppConfig.initConfigs(bss, server.url) // no entry for bss: the server answers 404
        idleUntil { logged("Config update Fail Count: 1 ") == 1 }
        // After failure n, the next fetch comes 2^(n+1) s later: 4, 8, 16 and 32 s for attempts 2
        // to 5.
        for ((count, delay) in listOf(2 to 4L, 3 to 8L, 4 to 16L, 5 to 32L)) {
            // Nothing may fire one millisecond short of the delay; the sleep gives a fetch that
            // did start time to log.
            later(Duration.ofSeconds(delay).minusMillis(1))
            Thread.sleep(100)
            shadowOf(getMainLooper()).idle()
            assertEquals(0, logged("Config update Fail Count: $count "))
            later(Duration.ofMillis(1))
            idleUntil { logged("Config update Fail Count: $count ") == 1 }
        }
        later(Duration.ofMinutes(10))
        Thread.sleep(100)
        shadowOf(getMainLooper()).idle()
        assertEquals(0, logged("Config update Fail Count: 6 "))
    }

    @Test
    fun networkChangeRefreshesOnlyAfterTheFifthFailure() {
        AppConfig.initConfigs(bss, server.url)
        idleUntil { logged("Config update Fail Count: 1 ") == 1 }
        // After a single failure, a network change starts no fetch, so the Start count stays at 1.
        AppConfig.refreshConfigByNetworkChanged()
        assertEquals(1, logged("request cloud config Start"))
        for (delay in listOf(4L, 8L, 16L, 32L)) {
            later(Duration.ofSeconds(delay))
            idleUntil { logged("request cloud config Failed") == logged("request cloud config Start") }
        }
        serve(mapOf("k" to "back"))
        AppConfig.refreshConfigByNetworkChanged()
        idleUntil { AppConfig.getString("k", "") == "back" }
        assertEquals(1, logged("Config update Success"))
        data.writeText("{}")
        later(Duration.ofMinutes(1))
        AppConfig.refreshConfig()
        // The failure count starts again at 1 after the success, so "Fail Count: 1 " is now logged
        // a second time.
        idleUntil { logged("Config update Fail Count: 1 ") == 2 }
    }

    @Test
    fun alarmRefreshesEveryIntervalAndFollowsItsChange() {
        // refresh_interval_time is in seconds: 3600 gives an RTC alarm that repeats every
        // 3_600_000 ms.
        start(mapOf("refresh_interval_time" to "3600"))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        later(Duration.ofSeconds(1))
        idleUntil { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC, alarm.type)
        assertEquals(3_600_000L, alarm.intervalMs)
        serve(mapOf("refresh_interval_time" to "60"))
        later(Duration.ofMinutes(1))
        // Fires the alarm's PendingIntent as the alarm manager would; the minute before it passes
        // the throttle.
        alarm.operation!!.send()
        idleUntil { alarms.peekNextScheduledAlarm()?.intervalMs == 60_000L }
        // The 60 s interval replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun envHostSendsTheNextFetchesThere() {
        start(mapOf("k" to "first"))
        val other = ConfigServer(tmp.newFile().also { serve(mapOf("k" to "second"), it) })
        try {
            AppConfig.setConfigEnvHost(other.url)
            later(Duration.ofMinutes(1))
            AppConfig.refreshConfig()
            idleUntil { AppConfig.getString("k", "") == "second" }
        } finally {
            other.stop()
        }
    }

    /**
     * All parameters have defaults, so Kotlin gives Item a no-argument constructor, and
     * Item("def") compares by value as a data class.
     */
    data class Item(val name: String = "", val count: Int = 0)
}
