package tv.athena.example

import tv.athena.config.manager.AppConfig
import tv.athena.klog.api.KLog
import tv.athena.platform.BaseApplication

/**
 * An app that starts the library; its config server is the host that the system property
 * config.host names.
 */
class ExampleApplication : BaseApplication() {
    override fun enableMultiDex() = false

    override fun crashAppId() = "example-app"

    override fun isDebugger() = true

    override fun initSdk() {
        AppConfig.initConfigs("sample", System.getProperty("config.host", "http://127.0.0.1:8080"))
    }

    override fun delayTask() {
        KLog.i("ExampleApplication", "delayed task ran")
    }
}
