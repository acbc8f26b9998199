package tv.athena.example

import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.athena.config.manager.AppConfig

/**
 * Runs ExampleApplication with Robolectric as its host, and prints what AppConfig returns for the
 * sample keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        val looper = shadowOf(getMainLooper())
        // Robolectric's clock starts 100 ms after boot, so the one-minute throttle dropped the fetch
        // that initConfigs made: go on as a device that has been up a while.
        looper.idleFor(Duration.ofMinutes(1))
        AppConfig.refreshConfig()
        repeat(300) {
            if (AppConfig.getString("welcome_text", "").isEmpty()) {
                looper.idle()
                Thread.sleep(10)
            }
        }
        println("welcome_text = " + AppConfig.getString("welcome_text", "(none)"))
        println("max_items = " + AppConfig.getInt("max_items", -1))
        println("new_home_enabled = " + AppConfig.getBoolean("new_home_enabled", false))
        println("refresh_interval_time = " + AppConfig.getLong("refresh_interval_time", -1))
    }
}
