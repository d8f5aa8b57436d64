// Stand-in for the update and log servers, on 127.0.0.1: GET serves the file at the request's
// path under root (version.json, APKs); a POST under /app-logs/ is appended to the file at its path.
// The JVM's proxy settings (see pom.xml) send the app's fixed addresses here.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StubServer(private val root: File, port: Int = System.getProperty("http.proxyPort", "18732").toInt()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path ?: ""
            val file = File(root, path)
            val body = exchange.requestBody.readBytes()
            val answer: ByteArray? = when {
                exchange.requestMethod == "POST" && path.startsWith("/app-logs/") -> {
                    file.parentFile.mkdirs()
                    file.appendBytes(body + '\n'.code.toByte())
                    "ok".toByteArray()
                }
                exchange.requestMethod == "GET" && file.isFile -> file.readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
