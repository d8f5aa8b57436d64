/*
 * Shows an update screen built from intent extras: it fills the title and a bulleted changelog,
 * checks the install permission, and only then downloads the APK on a background thread. Download
 * progress and errors are posted back to the main thread through the handler, which alone touches
 * the views. When a file arrives, the installer opens at once, and a button lets the user open it
 * again. The finished flag links fail with the back-press path, so after either one, fail no
 * longer shows a toast or schedules a close.
 */
package com.ixvevel.ceryvpn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Écran modal de mise à jour : récap du changelog, téléchargement avec
 * barre de progression, puis installateur Android.
 *
 * L'autorisation "installer des apps" est demandée AVANT le téléchargement ;
 * celui-ci démarre au retour si elle a été accordée.
 */
class UpdateProgressActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_VERSION = "version"
        const val EXTRA_CHANGES = "changes"
        const val EXTRA_APK_NAME = "apk_name"
        /**
         * Request code matched in onActivityResult to recognise the return from the permission
         * settings screen.
         */
        private const val REQ_PERM = 4401
    }

    private lateinit var titleText: TextView
    private lateinit var changesText: TextView
    private lateinit var statusText: TextView
    private lateinit var percentText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnOpen: Button

    /**
     * A single thread means downloads run one at a time. shutdownNow in onBackPressed and
     * onDestroy interrupts the running one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first fail call or by a back press. After that, fail returns early, so a repeated
     * error cannot show a second toast or schedule another finish.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_progress)

        titleText = findViewById(R.id.updateTitle)
        changesText = findViewById(R.id.updateChangesText)
        statusText = findViewById(R.id.updateStatusText)
        percentText = findViewById(R.id.updatePercentText)
        progressBar = findViewById(R.id.updateProgressBar)
        btnOpen = findViewById(R.id.btnOpenInstaller)

        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        // A missing or blank version becomes "nouvelle". That value also feeds the default APK
        // name, giving "CeryVPN-nouvelle.apk".
        val version = intent.getStringExtra(EXTRA_VERSION).orEmpty().ifBlank { "nouvelle" }
        // Blank entries are dropped so no empty bullets appear. If all are blank, the changelog
        // view is hidden.
        val changes = (intent.getStringArrayListExtra(EXTRA_CHANGES) ?: arrayListOf())
            .filter { it.isNotBlank() }
        val apkName = intent.getStringExtra(EXTRA_APK_NAME) ?: "CeryVPN-$version.apk"

        titleText.text = "${UpdateChecker.UPDATE_PREFIX}$version"
        if (changes.isEmpty()) {
            changesText.visibility = View.GONE
        } else {
            changesText.visibility = View.VISIBLE
            changesText.text = changes.joinToString("\n") { "• $it" }
        }

        val logger = RemoteLogger.getInstance(this)
        logger.log("INFO", "Update", "UpdateProgress start v=$version url=$url")
        logger.flushLogsToServer()

        // A blank URL stops here, before any permission request or download.
        if (url.isBlank()) {
            fail("Paramètres invalides")
            return
        }

        // When the permission is missing, the download starts only from onActivityResult, not from
        // onCreate.
        if (!ApkInstaller.canInstall(this)) {
            statusText.text = "Autorisation installation requise…"
            // L'écran des paramètres s'ouvre ; on reprendra au retour.
            startActivityForResult(ApkInstaller.permissionIntent(this), REQ_PERM)
        } else {
            startDownload(url, apkName)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PERM) {
            if (ApkInstaller.canInstall(this)) {
                // The extras are read again with the same defaults as in onCreate, because those
                // locals no longer exist here.
                val url = intent.getStringExtra(EXTRA_URL) ?: ""
                val version = intent.getStringExtra(EXTRA_VERSION).orEmpty().ifBlank { "nouvelle" }
                val apkName = intent.getStringExtra(EXTRA_APK_NAME) ?: "CeryVPN-$version.apk"
                startDownload(url, apkName)
            } else {
                fail("Autorisation refusée")
            }
        }
    }

    private fun startDownload(url: String, apkName: String) {
        statusText.text = "Téléchargement…"
        progressBar.isIndeterminate = true
        percentText.text = ""

        executor.execute {
            // Runs on the executor thread. Both callbacks post to the handler so that views change
            // only on the main thread.
            val file = ApkDownloader.download(
                this,
                url,
                apkName,
                { done, total ->
                    handler.post {
                        if (total > 0) {
                            progressBar.isIndeterminate = false
                            progressBar.max = 100
                            // For example, done=512000 and total=2048000 give 51200000/2048000 =
                            // 25. coerceIn keeps the result within 0–100 if done exceeds total.
                            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                            progressBar.progress = pct
                            percentText.text = "$pct %"
                            statusText.text = "Téléchargement… $pct %"
                        } else {
                            progressBar.isIndeterminate = true
                            statusText.text = "Téléchargement…"
                        }
                    }
                },
                { msg -> handler.post { fail(msg) } }
            )
            // A null file skips the install steps, leaving any error to the error callback.
            if (file != null) {
                handler.post {
                    statusText.text = "Installation…"
                    progressBar.isIndeterminate = false
                    progressBar.progress = 100
                    percentText.text = "100 %"
                    btnOpen.visibility = View.VISIBLE
                    // The button calls install again, so the user can reopen the installer after
                    // leaving it.
                    btnOpen.setOnClickListener { ApkInstaller.install(this, file) }
                    // The automatic launch happens once. A false result goes through fail, which
                    // closes the screen after a delay.
                    val ok = ApkInstaller.install(this, file)
                    if (!ok) {
                        fail("Impossible d'ouvrir l'installateur")
                    } else {
                        RemoteLogger.getInstance(this)
                            .log("INFO", "Update", "installateur ouvert")
                    }
                }
            }
        }
    }

    private fun fail(msg: String) {
        if (finished) return
        finished = true
        statusText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        RemoteLogger.getInstance(this).log("ERROR", "Update", msg)
        // The 2.5-second delay keeps the message visible before the activity closes.
        handler.postDelayed({ finish() }, 2500)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Annule le téléchargement en cours avant de quitter.
        finished = true
        // Interrupts the download thread before the activity is finished by the superclass call.
        executor.shutdownNow()
        Toast.makeText(this, "Mise à jour annulée", Toast.LENGTH_SHORT).show()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Arrête un téléchargement en cours et libère le fil de l'exécuteur.
        executor.shutdownNow()
        // Also reached after a back press, where shutdownNow was already called once.
        super.onDestroy()
    }
}
