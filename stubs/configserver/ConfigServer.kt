// Stand-in for the config server (https://config.example), which can't be had here. On 127.0.0.1
// it answers GET /configs/mob?bssCode=X with the entry X of a JSON data file, read again at each
// request, and 404 when the file has no entry X.
// Start: mvn compile exec:java -Dexec.args="<port> <data file>"
package configserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ConfigServer(private val dataFile: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/configs/mob") { exchange ->
            val bssCode = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("bssCode=") }?.let { URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val entry = JsonParser.parseString(dataFile.readText()).asJsonObject[bssCode]?.asJsonObject
            entry?.addProperty("bssCode", bssCode)
            val body = entry?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (entry == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    println("Config server at " + ConfigServer(File(args[1]), args[0].toInt()).url)
}
