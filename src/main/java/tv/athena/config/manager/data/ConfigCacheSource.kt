/*
 * Keeps one serialized ConfigResponse per bssCode in a config folder under the app cache
 * directory. Reads and writes run through CoroutinesTask instead of inline in the caller. A read
 * reports a missing or unreadable file to onError, while write failures are only logged.
 * getCacheFile builds the path both sides use, so a save under one bssCode is read back by a
 * request with the same bssCode.
 */
package tv.athena.config.manager.data

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo
import tv.athena.util.StorageUtils
import tv.athena.util.taskexecutor.CoroutinesTask

internal class ConfigCacheSource : IDataSource {

    override fun getConfigs(request: ConfigRequest, onResponse: ((ConfigResponse) -> Unit), onError: ((Throwable?) -> Unit)?) {
        try {
            CoroutinesTask({
                readCache(request.bssCode)
            }).onResponse {
                // readCache returns null on any IOException, such as a file that was never
                // written, and that ends up here as "cache is null".
                if (it == null) {
                    onError?.invoke(Exception("cache is null"))
                } else {
                    onResponse.invoke(it)
                }
            }.onError {
                onError?.invoke(it)
            }.run()
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    }

    override fun updateConfigs(response: ConfigResponse) {
        CoroutinesTask({
            saveCache(response)
        }).onError {
            KLog.e(TAG, "", it)
        }.run()
    }

    companion object {
        val TAG = "ConfigCacheSource"
        private const val FILE_NAME_FORMAT = "config_%s.dat"
    }

    private fun readCache(bssCode: String): ConfigResponse? {
        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null
        var response: ConfigResponse?
        try {
            val cacheFile = getCacheFile(bssCode)
            fis = FileInputStream(cacheFile)
            ois = ObjectInputStream(fis)
            // Only IOException is caught below, so a failed cast or an unknown serialized class
            // propagates out of readCache.
            response = ois.readObject() as ConfigResponse
        } catch (e: IOException) {
            response = null
            KLog.d("config", "readCache error " + e)
        } finally {
            fis?.close()
        }
        return response
    }

    private fun saveCache(response: ConfigResponse) {
        val cacheFile = getCacheFile(response.bssCode)
        var fos: FileOutputStream? = null
        var os: ObjectOutputStream? = null
        try {
            fos = FileOutputStream(cacheFile)
            os = ObjectOutputStream(fos)
            os.writeObject(response)
        } catch (e: FileNotFoundException) {
            KLog.d("config", "saveCache error $e")
        } finally {
            fos?.close()
            os?.close()
        }
    }

    private fun getCacheFile(bssCode: String?): File {
        // Throws when no application context is available, which the task callbacks turn into
        // onError or a log entry.
        val context = RuntimeInfo.getSAppContext() ?: throw NullPointerException()
        val rootDir = File(StorageUtils.getCacheDir(context), "config")
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        // For example, bssCode "live" gives config_live.dat, and a null bssCode formats as
        // config_null.dat.
        val fileName = FILE_NAME_FORMAT.format(bssCode)
        return File(rootDir, fileName)
    }

}
