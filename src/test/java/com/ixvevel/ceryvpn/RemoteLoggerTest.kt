/*
 * Tests RemoteLogger's log file and its POSTs, plus DevicePrefs' device identifiers, against a
 * StubServer rooted in a temporary folder. That server appends each POST body under /app-logs/ as
 * one line of the file at that path, so store holds exactly what the logger sent. resetLogger
 * binds a fresh logger to each test's application.
 */
package com.ixvevel.ceryvpn

import android.os.Build
import android.provider.Settings
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RemoteLoggerTest {
    @get:Rule val www = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val logFile get() = File(app.filesDir, "ceryvpn_logs.txt")
    private val store get() = File(www.root, "app-logs/endpoint.php")

    @Before fun setUp() = resetLogger()

    @Test
    fun loggedLineLandsInTheFileAndOnTheServer() {
        val server = StubServer(www.root)
        try {
            val logger = RemoteLogger.getInstance(app)
            logger.log("warn", "Test", "bonjour")
            drain(logger)
            val line = logFile.readText().trim()
            // The expected line format is [yyyy-MM-dd HH:mm:ss.SSS] [LEVEL] [tag] message, with
            // the level upper-cased.
            assertTrue(line, Regex("""\[\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}] \[WARN] \[Test] bonjour""").matches(line))
            // single() fails unless exactly one POST reached the server.
            val sent = JSONObject(store.readLines().single())
            assertEquals(line, sent.getString("message"))
            assertEquals("CeryVPN", sent.getString("app"))
            assertEquals(DevicePrefs.getMachineName(app), sent.getString("machine"))
            assertEquals(DevicePrefs.getPseudo(app), sent.getString("pseudo"))
            assertEquals(DevicePrefs.getHardwareId(app), sent.getString("deviceId"))
            assertEquals(Build.MODEL, sent.getString("device"))
            assertEquals(Build.VERSION.SDK_INT, sent.getInt("sdk"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun flushSendsTheLast200LinesAndEmptiesTheFileOnlyWhenTheServerAnswers() {
        val logger = RemoteLogger.getInstance(app)
        // The file has 250 entries separated by blank lines, so 499 lines in all.
        logFile.writeText((1..250).joinToString("\n\n") { "ligne $it" })
        logger.flushLogsToServer()
        // With no server running, the flush fails and the file must keep all 250 entries.
        drain(logger)
        assertEquals(250, logFile.readLines().count { it.isNotBlank() })

        val server = StubServer(www.root)
        try {
            logger.flushLogsToServer()
            drain(logger)
            assertEquals("", logFile.readText())
            val lines = JSONObject(store.readLines().single()).apply { assertTrue(getBoolean("batch")) }.getJSONArray("lines")
            // Blank lines are skipped and the last 200 entries are sent: 250 − 200 = 50 are
            // dropped, so the batch runs from "ligne 51" to "ligne 250", and the file is emptied
            // only after the answer.
            assertEquals(200, lines.length())
            assertEquals("ligne 51", lines.getString(0))
            assertEquals("ligne 250", lines.getString(199))
        } finally {
            server.stop()
        }
    }

    @Test
    fun hardwareIdIsStoredOnceAndSkipsTheSharedAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val id = DevicePrefs.getHardwareId(app)
        // This ANDROID_ID value must not be used as the hardware ID. UUID.fromString throws unless
        // the stored ID has UUID form.
        assertNotEquals("9774d56d682e549c", id)
        UUID.fromString(id)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The ID is kept after the first call, so changing ANDROID_ID later does not change it.
        assertEquals(id, DevicePrefs.getHardwareId(app))
    }

    @Test
    fun machineNameIsTheSanitisedModelAndTheId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        ShadowBuild.setModel("Pixel 7 Pro")
        assertEquals("Pixel_7_Pro_a1b2c3d4e5f60718", DevicePrefs.getMachineName(app))
        ShadowBuild.setModel("Galaxy S24 Ultra (5G) édition spéciale")
        // Each character other than a letter, digit or underscore becomes "_", and the model is
        // cut to 24 characters, which ends it at "…___d". The ANDROID_ID follows after "_", and a
        // blank model becomes "appareil".
        assertEquals("Galaxy_S24_Ultra__5G___d_a1b2c3d4e5f60718", DevicePrefs.getMachineName(app))
        ShadowBuild.setModel("  ")
        assertEquals("appareil_a1b2c3d4e5f60718", DevicePrefs.getMachineName(app))
    }
}
