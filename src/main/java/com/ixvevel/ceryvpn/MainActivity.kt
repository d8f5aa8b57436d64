/*
 * Runs the main screen, where a status label and a toggle button follow tunnel states that
 * TunnelManager pushes through a listener. An update button shows only while the update checker
 * reports a newer version. Connecting first asks TunnelManager for a system VPN consent intent. If
 * one comes back, the activity waits for its result before connecting; if not, it connects at
 * once. The pending update fields are filled by the update listener and read when the update
 * button is tapped, which opens a progress screen with them. Back asks for confirmation before
 * disconnecting, flushing logs and killing the process.
 */
package com.ixvevel.ceryvpn

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private lateinit var tvStatus: TextView
    private lateinit var btnToggle: Button
    private lateinit var btnUpdate: Button
    private lateinit var updateChecker: UpdateChecker
    private lateinit var logger: RemoteLogger
    /**
     * Set together with pendingVersion by onUpdateAvailable and cleared by onUpToDate;
     * startPendingUpdate returns without doing anything while either is null.
     */
    private var pendingUrl: String? = null
    private var pendingVersion: String? = null
    /**
     * Carries the requestConnect argument across the consent activity so that onActivityResult can
     * pass it to connectAsync.
     */
    private var pendingFromCs = false
    private var pendingChanges: List<String> = emptyList()

    /**
     * Held in a field so that the same function instance given to addListener can be passed to
     * removeListener in onDestroy.
     */
    private val listener: (TunnelManager.State) -> Unit = { updateUi(it) }
    private val updateListener = object : UpdateChecker.Listener {
        override fun onUpdateAvailable(version: String, url: String, changes: List<String>) {
            pendingVersion = version; pendingUrl = url; pendingChanges = changes
            btnUpdate.visibility = View.VISIBLE
            btnUpdate.text = "${UpdateChecker.UPDATE_PREFIX}$version"
            logger.log("INFO", "Update", "MAJ disponible $version")
        }
        override fun onUpToDate() {
            pendingVersion = null; pendingUrl = null; pendingChanges = emptyList()
            btnUpdate.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        logger = RemoteLogger.getInstance(this)
        TunnelManager.init(this)

        tvStatus = findViewById(R.id.tvStatus)
        btnToggle = findViewById(R.id.btnToggle)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnUpdate.visibility = View.GONE
        btnUpdate.setOnClickListener { startPendingUpdate() }

        btnToggle.setOnClickListener {
            // CONNECTING counts as active, so a tap while connecting calls disconnectAsync rather
            // than asking for a second connection.
            if (TunnelManager.isUp() || TunnelManager.state == TunnelManager.State.CONNECTING) {
                TunnelManager.disconnectAsync()
            } else {
                requestConnect(false)
            }
        }

        TunnelManager.addListener(listener)
        updateChecker = UpdateChecker(this)
        logger.log("INFO", "Lifecycle", "MainActivity.onCreate")
        logger.flushLogsToServer()
        updateChecker.check(false, updateListener)
    }

    /**
     * Runs the check on every return to the foreground, so the update button can appear or hide
     * without recreating the activity.
     */
    override fun onResume() { super.onResume(); updateChecker.check(false, updateListener) }

    private fun startPendingUpdate() {
        val url = pendingUrl ?: return
        val version = pendingVersion ?: return
        startActivity(Intent(this, UpdateProgressActivity::class.java).apply {
            putExtra(UpdateProgressActivity.EXTRA_URL, url); putExtra(UpdateProgressActivity.EXTRA_VERSION, version)
            putStringArrayListExtra(UpdateProgressActivity.EXTRA_CHANGES, ArrayList(pendingChanges))
            // The file name comes from the version, e.g. version 2.1.0 gives CeryVPN-2.1.0.apk.
            putExtra(UpdateProgressActivity.EXTRA_APK_NAME, "CeryVPN-$version.apk")
        })
    }

    private fun requestConnect(fromCeryStream: Boolean) {
        val vpnIntent = TunnelManager.prepareIntent(this)
        // A non-null intent means the user has not yet granted VPN consent, so connecting is put
        // off until the consent activity returns.
        if (vpnIntent != null) { startActivityForResult(vpnIntent, REQ_VPN); pendingFromCs = fromCeryStream }
        else TunnelManager.connectAsync(fromCeryStream)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an approved consent for REQ_VPN connects; if the user cancels the dialog, nothing
        // further happens.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) TunnelManager.connectAsync(pendingFromCs)
    }

    private fun updateUi(state: TunnelManager.State) {
        // runOnUiThread lets the listener be called from any thread; on the main thread it runs at
        // once.
        runOnUiThread {
            when (state) {
                TunnelManager.State.UP -> { tvStatus.text = getString(R.string.status_on); tvStatus.setTextColor(ContextCompat.getColor(this, R.color.vpn_on)); btnToggle.text = getString(R.string.disconnect); logger.log("INFO", "VPN", "tunnel UP ES") }
                TunnelManager.State.CONNECTING -> { tvStatus.text = getString(R.string.status_connecting); tvStatus.setTextColor(ContextCompat.getColor(this, R.color.gold)); btnToggle.text = getString(R.string.disconnect) }
                // DOWN and ERROR look the same to the user; any other state leaves the views as
                // they are.
                TunnelManager.State.DOWN, TunnelManager.State.ERROR -> { tvStatus.text = getString(R.string.status_off); tvStatus.setTextColor(ContextCompat.getColor(this, R.color.vpn_off)); btnToggle.text = getString(R.string.connect) }
                else -> {}
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Back, so the activity closes only through the confirmation
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) { showExitConfirmation(); return true }
        return super.onKeyDown(keyCode, event)
    }

    private fun showExitConfirmation() {
        logger.log("INFO", "Navigation", "BACK — confirmation quitter CeryVPN")
        // On confirmation the steps run in order: disconnect, flush logs, finish, then kill the
        // process.
        AlertDialog.Builder(this).setTitle("Quitter l'application").setMessage("Voulez-vous vraiment quitter CeryVPN ?")
            .setPositiveButton("Oui") { _, _ -> logger.log("INFO", "Navigation", "Exit confirmed"); TunnelManager.disconnectAsync(); logger.flushLogsToServer(); finish(); android.os.Process.killProcess(android.os.Process.myPid()) }
            .setNegativeButton("Non") { d, _ -> logger.log("INFO", "Navigation", "Exit cancelled"); d.dismiss() }.show()
    }

    /**
     * Removing the listener stops TunnelManager from calling into a destroyed activity; the update
     * checker's thread is released.
     */
    override fun onDestroy() { TunnelManager.removeListener(listener); updateChecker.shutdown(); logger.flushLogsToServer(); super.onDestroy() }
    /**
     * Request code that links the consent result in onActivityResult to the launch in
     * requestConnect.
     */
    companion object { private const val REQ_VPN = 1001 }
}
