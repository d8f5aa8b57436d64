/*
 * Tests the in-app update flow against a StubServer rooted in a temporary folder holding
 * version.json and, in the download test, the APK it names. MainActivity checks for updates on
 * setup and on resume, shows the update button only for a newer versionCode and logs each result
 * to ceryvpn_logs.txt. The button opens UpdateProgressActivity, which asks for permission to
 * install unknown apps and then downloads the file and hands it to the installer. Each failure
 * appears as a toast and in the status text before the activity finishes itself.
 */
package com.ixvevel.ceryvpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val www = TemporaryFolder()
    private var server: StubServer? = null
    /**
     * Mirrors the path of the url written into version.json, so the download test puts its bytes
     * where that url points.
     */
    private val apk get() = File(www.root, "apks/CeryVPN/CeryVPN-1.1.apk")

    @Before
    fun setUp() {
        resetLogger()
        // Every test starts without install permission, so UpdateProgressActivity must first
        // request ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
    }
    @After fun tearDown() { server?.stop() }

    private fun serve(versionCode: Int, version: String) {
        apk.parentFile.mkdirs()
        File(apk.parentFile, "version.json").writeText(
            """{"CeryVPN":{"versionCode":$versionCode,"version":"$version",""" +
                """"url":"https://203.0.113.10/apks/CeryVPN/CeryVPN-1.1.apk","changes":["Plus rapide",""]}}"""
        )
        // The server starts once per test; later calls only rewrite version.json, which the next
        // check picks up.
        if (server == null) server = StubServer(www.root)
    }

    /**
     * Visible text or null, so one comparison covers both visibility and content.
     */
    private fun TextView.shown() = if (visibility == View.VISIBLE) text.toString() else null

    @Test
    fun newerVersionShowsTheButtonAndAnEqualOneHidesIt() {
        serve(2, "1.1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val button = main.get().findViewById<Button>(R.id.btnUpdate)
        assertTrue(waitFor { button.shown() == "Mise à jour 1.1" })
        assertTrue("version.json OK via https://" in File(main.get().filesDir, "ceryvpn_logs.txt").readText())
        UpdateChecker(main.get()).check(manual = true)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Mise à jour disponible : 1.1" })
        // This test treats versionCode 1 as not newer than the installed build, so after the
        // resume triggers a fresh check the button must be hidden again.
        serve(1, "1.0")
        main.pause().resume()
        assertTrue(waitFor { button.visibility == View.GONE })
    }

    @Test
    fun unreachableServerIsLoggedAndChangesNothing() {
        // No serve call, so nothing answers; the failure must be logged and the button left
        // hidden.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val log = File(main.filesDir, "ceryvpn_logs.txt")
        assertTrue(waitFor { log.exists() && "version.json inaccessible" in log.readText() })
        assertEquals(View.GONE, main.findViewById<Button>(R.id.btnUpdate).visibility)
    }

    @Test
    fun downloadAfterPermissionOpensTheInstallerOnTheServedApk() {
        serve(2, "1.1")
        // Fills 200,000 bytes with a repeating 0..250 pattern, so the final byte comparison
        // catches reordered or truncated data, not just a wrong length.
        apk.writeBytes(ByteArray(200_000) { (it % 251).toByte() })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<Button>(R.id.btnUpdate)
        assertTrue(waitFor { button.visibility == View.VISIBLE })
        button.performClick()
        // Robolectric only records the started intent, so the test builds UpdateProgressActivity
        // from it by hand.
        val update = Robolectric.buildActivity(UpdateProgressActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Mise à jour 1.1", update.findViewById<TextView>(R.id.updateTitle).text.toString())
        // The blank second entry of changes must be dropped and the remaining one prefixed with a
        // bullet.
        assertEquals("• Plus rapide", update.findViewById<TextView>(R.id.updateChangesText).shown())

        val permission = shadowOf(update).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        shadowOf(update.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(update).receiveResult(permission, Activity.RESULT_OK, null)

        // Reaching Installation… means the download finished. The installer intent must carry the
        // APK MIME type and a read grant, and its content URI must give back exactly the served
        // bytes.
        assertTrue(waitFor { update.findViewById<TextView>(R.id.updateStatusText).text == "Installation…" })
        assertEquals("100 %", update.findViewById<TextView>(R.id.updatePercentText).text.toString())
        assertEquals(View.VISIBLE, update.findViewById<Button>(R.id.btnOpenInstaller).visibility)
        val installer = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), update.contentResolver.openInputStream(installer.data!!)!!.readBytes())
    }

    private fun failsWith(message: String, intent: Intent, answer: (UpdateProgressActivity) -> Unit = {}) {
        val update = Robolectric.buildActivity(UpdateProgressActivity::class.java, intent).setup().get()
        answer(update)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == message })
        assertEquals(message, update.findViewById<TextView>(R.id.updateStatusText).text.toString())
        // Three seconds on the main looper must be enough for the activity to close itself after
        // showing the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(update.isFinishing)
    }

    @Test
    fun blankUrlRefusedPermissionAndMissingApkFail() {
        serve(2, "1.1")
        val app = RuntimeEnvironment.getApplication()
        // The intent has no EXTRA_URL at all.
        failsWith("Paramètres invalides", Intent(app, UpdateProgressActivity::class.java))
        val missing = Intent(app, UpdateProgressActivity::class.java).putExtra(UpdateProgressActivity.EXTRA_URL, "http://203.0.113.10/apks/CeryVPN/absent.apk")
        // Permission is still off from setUp, so cancelling the request fails before any download
        // starts.
        failsWith("Autorisation refusée", missing) {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        // With permission granted, the same intent reaches the download, and the missing
        // absent.apk must end it with HTTP 404.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        failsWith("Téléchargement impossible (HTTP 404)", missing)
    }
}
