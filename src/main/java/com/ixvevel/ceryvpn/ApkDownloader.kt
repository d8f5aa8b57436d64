/*
 * Streams a URL into filesDir/updates/apkName on the calling thread and returns the file, or null
 * after a failure or an interrupt. Every network and file step blocks, so it belongs on a
 * background thread, and onProgress runs on that same thread.
 */
package com.ixvevel.ceryvpn

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Télécharge l'APK de mise à jour dans filesDir/updates (chemin partagé par le FileProvider). */
object ApkDownloader {

    fun download(
        context: Context,
        url: String,
        apkName: String,
        onProgress: (done: Long, total: Long) -> Unit,
        onError: (String) -> Unit
    ): File? {
        val file = File(File(context.filesDir, "updates").apply { mkdirs() }, apkName)
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", RemoteLogger.getInstance(context).userAgent)
            val code = conn.responseCode
            // A non-2xx answer such as 404 reports "HTTP 404" and returns null before the file is
            // opened, and finally still disconnects.
            if (code !in 200..299) {
                onError("Téléchargement impossible (HTTP $code)")
                return null
            }
            // This is -1 when the server sends no length, and onProgress then receives -1 as
            // total.
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Back arrête l'exécuteur : le fil est interrompu.
                        if (Thread.currentThread().isInterrupted) {
                            file.delete()
                            return null
                        }
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
            file
        } catch (e: Exception) {
            // Any exception thrown after the file was opened removes the partial file, so no
            // truncated APK is left for the installer.
            file.delete()
            onError("Téléchargement échoué : ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
