// Stand-in for the HTTP library, which is not served: create gives a proxy whose @Get methods send
// a GET off the main thread, parse the body with JsonParser and call back on the main looper.
package tv.athena.http.api

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.GetParamMap
import tv.athena.http.api.callback.ICallback
import tv.athena.util.JsonParser

interface IHttpService {
    fun config(): Config
    fun <T> create(clazz: Class<T>): T

    interface Config {
        fun putBaseUrlMapping(key: String, url: String): Config
    }
}

interface IRequest<T> {
    fun enqueue(callback: ICallback<T>)
}

interface IResponse<T> {
    val result: T?
}

class HttpService : IHttpService, IHttpService.Config {
    private val baseUrls = ConcurrentHashMap<String, String>()

    override fun config() = this

    override fun putBaseUrlMapping(key: String, url: String) = apply { baseUrls[key] = url }

    override fun <T> create(clazz: Class<T>): T = clazz.cast(
        Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { _, method, args ->
            val get = method.getAnnotation(Get::class.java)
            val query = method.parameterAnnotations.indices
                .filter { i -> method.parameterAnnotations[i].any { it is GetParamMap } }
                .flatMap { i -> (args[i] as Map<*, *>).entries }
                .joinToString("&") { encode(it.key) + "=" + encode(it.value) }
            val type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0] as Class<*>
            Request(URL(baseUrls[get.baseUrlMapping] + get.url + "?" + query), type)
        })

    private fun encode(value: Any?) = URLEncoder.encode(value.toString(), "UTF-8")

    private class Request<T>(private val url: URL, private val type: Class<T>) : IRequest<T> {
        override fun enqueue(callback: ICallback<T>) {
            thread {
                val outcome = runCatching {
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        if (connection.responseCode / 100 != 2) throw IOException("HTTP ${connection.responseCode}: $url")
                        JsonParser.parseObject(connection.inputStream.reader().readText(), type)
                    } finally {
                        connection.disconnect()
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    outcome.fold({ callback.onResponse(object : IResponse<T> { override val result: T? = it }) },
                        { callback.onFailure(this, it) })
                }
            }
        }
    }
}
