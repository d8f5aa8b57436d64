/*
 * Compares the app's installed version code with a remote JSON descriptor, off the UI thread.
 * check runs on a single-thread executor: fetchJson tries two endpoints in order, the "CeryVPN"
 * object is parsed, and the remote versionCode is compared with the local long version code. The
 * result is posted to the UI thread for the listener and, for manual checks, a Toast. Any failure
 * is only logged and the listener gets no callback. After shutdown, later tasks are rejected by
 * the executor.
 */
package com.ixvevel.ceryvpn

import android.app.Activity
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class UpdateChecker(private val activity: Activity) {

    /**
     * Callbacks run on the UI thread, and at most one is called for each check.
     */
    interface Listener {
        fun onUpdateAvailable(version: String, url: String, changes: List<String>)
        fun onUpToDate()
    }

    /**
     * One worker thread, so overlapping check calls run one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val logger = RemoteLogger.getInstance(activity)

    /**
     * @param manual true = affiche toujours un resultat (Toast)
     */
    fun check(manual: Boolean = false, listener: Listener? = null) {
        executor.execute {
            try {
                val body = fetchJson()
                // Null means every endpoint failed.
                if (body == null) {
                    logger.log("ERROR", "Update", "version.json inaccessible")
                    return@execute
                }

                val json = JSONObject(body)
                // A missing or mistyped key throws JSONException, which the catch below logs.
                val remote = json.getJSONObject("CeryVPN")
                val remoteCode = remote.getLong("versionCode")
                val remoteUrl = remote.getString("url")
                val remoteName = remote.getString("version")
                val changes = parseChanges(remote)

                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val localCode = PackageInfoCompat.getLongVersionCode(pInfo)

                logger.log("INFO", "Update", "local=$localCode server=$remoteCode ($remoteName)")

                // This is checked again on the UI thread because the activity may finish between
                // posting and running.
                if (activity.isFinishing) return@execute

                activity.runOnUiThread {
                    if (activity.isFinishing) return@runOnUiThread
                    // The comparison is strict, so equal codes count as up to date: local 12 and
                    // server 12 call onUpToDate.
                    if (remoteCode > localCode) {
                        listener?.onUpdateAvailable(remoteName, remoteUrl, changes)
                        if (manual) {
                            Toast.makeText(activity, "Mise à jour disponible : $remoteName", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        listener?.onUpToDate()
                        if (manual) {
                            Toast.makeText(activity, "Déjà à jour ($remoteName)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                logger.log("ERROR", "Update", "check: ${e.message}", e)
            }
        }
    }

    /** Libère le fil de l'exécuteur (appelé quand l'activité est détruite). */
    fun shutdown() {
        executor.shutdownNow()
    }

    /** Lit le tableau {"changes":["...","..."]} optionnel. */
    private fun parseChanges(remote: JSONObject): List<String> {
        val arr = remote.optJSONArray("changes") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // Entries are trimmed and blank ones dropped, so ["  fix ", ""] gives ["fix"].
            val line = arr.optString(i).trim()
            if (line.isNotEmpty()) out.add(line)
        }
        return out
    }

    private fun fetchJson(): String? {
        // The IP-based URL is tried first, then the domain URL, and the first valid body wins.
        val endpoints = listOf(
            "https://${Endpoints.HOST_IP}/apks/CeryVPN/version.json",
            Endpoints.VERSION_JSON
        )
        for (base in endpoints) {
            // The timestamp makes each request URL unique, so no cached copy is returned.
            val url = "$base?_=${System.currentTimeMillis()}"
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.useCaches = false
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("Cache-Control", "no-cache")
                conn.setRequestProperty("User-Agent", logger.userAgent)
                // Accès direct par IP : on indique le vhost attendu
                if (url.contains(Endpoints.HOST_IP)) {
                    // The server is reached by IP, so the Host header tells it which virtual host
                    // to serve.
                    conn.setRequestProperty("Host", Endpoints.DOMAIN)
                }
                val code = conn.responseCode
                // A non-2xx status leaves text null, so the loop logs a warning and moves to the
                // next endpoint.
                val text = if (code in 200..299) {
                    BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                } else null
                conn.disconnect()
                // The body must mention "CeryVPN", which rejects 2xx pages that are not the
                // descriptor.
                if (!text.isNullOrBlank() && text.contains("CeryVPN")) {
                    logger.log("INFO", "Update", "version.json OK via $base")
                    // A leading byte-order mark is removed so JSONObject starts parsing at the
                    // opening brace.
                    return text.removePrefix("\uFEFF")
                }
                logger.log("WARN", "Update", "fetch $base HTTP $code")
            } catch (e: Exception) {
                // conn stays null if URL parsing or openConnection threw, hence the safe call.
                conn?.disconnect()
                logger.log("WARN", "Update", "fetch $base: ${e.message}")
            }
        }
        return null
    }

    companion object {
        const val UPDATE_PREFIX = "Mise à jour "
    }
}
