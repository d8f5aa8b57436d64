/*
 * Records each message in three places: Android logcat, a private text file, and a JSON post to a
 * remote endpoint sent from one background thread. A batch flush reads the file under the lock and
 * posts its last 200 non-blank lines. If that post succeeds, the flush removes the content it sent
 * from the start of the file. One ReentrantLock guards every file read and write, and one
 * single-thread executor runs every network post in order.
 */
package com.ixvevel.ceryvpn

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class RemoteLogger private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val logFile = File(appContext.filesDir, "ceryvpn_logs.txt")
    private val executor = Executors.newSingleThreadExecutor()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val fileLock = ReentrantLock()
    /**
     * Computed once when the instance is built; if the package lookup or anything else throws, the
     * fixed fallback string is used instead.
     */
    val userAgent: String = try {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        val versionName = packageInfo.versionName
        "CeryVPN/$versionName ($versionCode) device/${DevicePrefs.getHardwareId(appContext)}"
    } catch (_: Exception) {
        "CeryVPN/unknown"
    }

    fun log(level: String, tag: String, message: String, throwable: Throwable? = null) {
        val safeLevel = level.uppercase(Locale.getDefault())
        // SimpleDateFormat is not thread-safe, so callers on different threads take turns on the
        // shared formatter.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val stacktrace = throwable?.let { "\n${Log.getStackTraceString(it)}" }.orEmpty()
        val line = "[$timestamp] [$safeLevel] [$tag] $message$stacktrace"

        // Logcat receives only the message, while the stack trace goes to the file and the server;
        // a level such as "warn" matches here only because it was uppercased first.
        Log.println(levelToInt(safeLevel), tag, message)
        writeToFile(line)
        sendToServer(line)
    }

    fun flushLogsToServer() {
        // Runs on the same executor as the single-line posts, so a flush waits behind any posts
        // already queued.
        executor.execute {
            flushNow()
        }
    }

    private fun writeToFile(line: String) {
        fileLock.withLock {
            try {
                logFile.appendText(line + "\n")
            } catch (_: Exception) {
                // Journalisation best-effort uniquement.
            }
        }
    }

    private fun sendToServer(line: String) {
        executor.execute {
            val payload = JSONObject()
                .put("app", "CeryVPN")
                .put("message", line)
                .put("machine", DevicePrefs.getMachineName(appContext))
                .put("pseudo", DevicePrefs.getPseudo(appContext))
                .put("deviceId", DevicePrefs.getHardwareId(appContext))
                .put("device", Build.MODEL)
                .put("sdk", Build.VERSION.SDK_INT)
            postPayload(payload)
        }
    }

    private fun flushNow() {
        val content = fileLock.withLock {
            try {
                // Because withLock is inline, this return leaves flushNow entirely, and the lock
                // is still released.
                if (!logFile.exists()) return
                logFile.readText()
            } catch (_: Exception) {
                return
            }
        }

        // A multi-line stack trace becomes several separate entries here, and blank lines are
        // dropped.
        val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return

        val payload = JSONObject()
            .put("app", "CeryVPN")
            .put("batch", true)
            .put("lines", JSONArray().apply { lines.takeLast(200).forEach { put(it) } })
            .put("machine", DevicePrefs.getMachineName(appContext))
            .put("pseudo", DevicePrefs.getPseudo(appContext))
            .put("deviceId", DevicePrefs.getHardwareId(appContext))
            .put("device", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)

        val ok = postPayload(payload)
        if (ok) {
            fileLock.withLock {
                try {
                    // Lines appended after the read stay in the file because only the earlier
                    // prefix is stripped; if the file no longer starts with that content, it is
                    // left unchanged.
                    logFile.writeText(logFile.readText().removePrefix(content))
                } catch (_: Exception) {
                    // Nettoyage best-effort uniquement.
                }
            }
        }
    }

    /**
     * Tries each endpoint in order and returns true at the first 2xx reply; any other code or
     * exception moves to the next endpoint, and false means all of them failed.
     */
    private fun postPayload(json: JSONObject): Boolean {
        for (endPoint in REMOTE_ENDPOINT_CANDIDATES) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(endPoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", userAgent)
                }

                // Closing the writer sends the body before responseCode is read.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(json.toString())
                }

                val code = connection.responseCode
                connection.disconnect()
                if (code in 200..299) return true
            } catch (_: Exception) {
                connection?.disconnect()
                // Essai suivant via l'endpoint IP de secours.
            }
        }
        return false
    }

    private fun levelToInt(level: String): Int = when (level) {
        "DEBUG" -> Log.DEBUG
        "INFO" -> Log.INFO
        "WARN" -> Log.WARN
        "ERROR", "FATAL" -> Log.ERROR
        else -> Log.INFO
    }

    companion object {
        private val REMOTE_ENDPOINT_CANDIDATES = listOf(
            "https://logs.example/app-logs/endpoint.php",
            "http://203.0.113.10/app-logs/endpoint.php"
        )

        @Volatile
        private var instance: RemoteLogger? = null

        /**
         * Double-checked locking means only the first caller's context is used to build the
         * instance.
         */
        fun getInstance(context: Context): RemoteLogger {
            return instance ?: synchronized(this) {
                instance ?: RemoteLogger(context).also { instance = it }
            }
        }
    }
}
