// Stand-in for the update and log servers, on 127.0.0.1: GET serves the file at the request's
// path under root (version.json, APKs); a POST under /app-logs/ is appended to the file at its path.
// The JVM's proxy settings (see pom.xml) send the app's fixed addresses here: plain HTTP to `port`,
// and HTTPS as a CONNECT tunnel to `tlsPort`, piped to the same files served over TLS with a
// self-signed certificate for the app's hosts that keytool makes once and only this JVM trusts.
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class StubServer(
    private val root: File,
    port: Int = System.getProperty("http.proxyPort", "18732").toInt(),
    tlsPort: Int = System.getProperty("https.proxyPort", "18733").toInt()
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tls = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(context) }
    private val tunnel = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", tlsPort)) }

    init {
        val handler = HttpHandler { exchange ->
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
        server.createContext("/", handler)
        tls.createContext("/", handler)
        server.start()
        tls.start()
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { connect(client) }
            }
        }
    }

    /** Answers the proxy's CONNECT, then pipes the tunnel both ways to the TLS server. */
    private fun connect(client: Socket) {
        val input = client.getInputStream()
        var head = ""
        while (!head.endsWith("\r\n\r\n")) head += input.read().takeIf { it >= 0 }?.toChar() ?: return client.close()
        val inner = Socket("127.0.0.1", tls.address.port)
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        thread(isDaemon = true) { runCatching { inner.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
        runCatching { input.transferTo(inner.getOutputStream()) }
        inner.close()
    }

    fun stop() {
        tunnel.close()
        server.stop(0)
        tls.stop(0)
    }

    companion object {
        private val context: SSLContext by lazy {
            val store = File.createTempFile("stub", ".p12").apply { delete(); deleteOnExit() }
            val password = "stubpass".toCharArray()
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
                "-keyalg", "EC", "-dname", "CN=updates.example", "-validity", "2", "-keystore", store.path,
                "-storepass", String(password), "-ext", "SAN=dns:updates.example,dns:logs.example,ip:203.0.113.10"
            ).inheritIO().start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null
                )
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
