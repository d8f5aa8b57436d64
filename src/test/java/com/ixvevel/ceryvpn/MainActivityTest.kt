/*
 * Drives MainActivity under Robolectric and checks that its status text, colour and toggle label
 * follow TunnelManager's state through consent, connect, disconnect and the back-key exit dialog.
 * Each test builds a fresh activity after resetting the logger. Every test ends by requiring DOWN,
 * because TunnelManager is reached without an instance and its state carries into the next test.
 * Blocking TunnelManager's executor with a latch freezes the tunnel in CONNECTING long enough to
 * assert the screen shown in between.
 */
package com.ixvevel.ceryvpn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvevel.ceryvpn.TunnelManager.State
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Looked up on every read rather than cached, so each access sees the current activity's
     * views.
     */
    private val status get() = activity.findViewById<TextView>(R.id.tvStatus)
    private val toggle get() = activity.findViewById<Button>(R.id.btnToggle)

    @Before
    fun start() {
        resetLogger()
        ShadowVpnService.setPrepareResult(null) // consent already given, unless a test asks for it
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun leaveTunnelDown() {
        // Without this, a tunnel left UP or CONNECTING would become the next test's starting
        // state.
        TunnelManager.disconnectAsync()
        drain(TunnelManager)
        assertEquals(State.DOWN, TunnelManager.state)
    }

    /**
     * Returns waitFor's result for the combined check of text, colour and button label, so one
     * assertion covers the whole screen after an asynchronous state change.
     */
    private fun shows(text: Int, color: Int, label: Int) = waitFor {
        status.text == activity.getString(text) && status.currentTextColor == activity.getColor(color) &&
            toggle.text == activity.getString(label)
    }

    /** Holds TunnelManager's queue until the returned gate is opened. */
    private fun holdTunnelQueue() = CountDownLatch(1).also { gate -> executorOf(TunnelManager).execute { gate.await() } }

    @Test
    fun startShowsOffAndConnect() {
        assertTrue(shows(R.string.status_off, R.color.vpn_off, R.string.connect))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUpdate).visibility)
    }

    @Test
    fun connectAfterConsentShowsConnectingThenOn() {
        // A non-null prepare intent makes the toggle ask for VPN consent instead of connecting at
        // once.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        toggle.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.action.CONSENT", consent.intent.action)
        // Blocking the queue before delivering RESULT_OK keeps the tunnel in CONNECTING, so the
        // gold connecting text can be checked without waiting; opening the gate lets the connect
        // finish.
        val gate = holdTunnelQueue()
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(activity.getString(R.string.status_connecting), status.text)
        assertEquals(activity.getColor(R.color.gold), status.currentTextColor)
        gate.countDown()
        assertTrue(shows(R.string.status_on, R.color.vpn_on, R.string.disconnect))
    }

    @Test
    fun refusedConsentStaysDown() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        toggle.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(State.DOWN, TunnelManager.state)
        assertTrue(shows(R.string.status_off, R.color.vpn_off, R.string.connect))
    }

    @Test
    fun tapWhileUpOrConnectingDisconnects() {
        toggle.performClick()
        assertTrue(shows(R.string.status_on, R.color.vpn_on, R.string.disconnect))
        toggle.performClick()
        assertTrue(shows(R.string.status_off, R.color.vpn_off, R.string.connect))
        // With the queue held, the third tap only reaches CONNECTING. The fourth tap, made in that
        // state, must cancel the attempt: once the gate opens and the queue drains, the tunnel is
        // DOWN, not UP.
        val gate = holdTunnelQueue()
        toggle.performClick()
        assertEquals(State.CONNECTING, TunnelManager.state)
        toggle.performClick()
        gate.countDown()
        drain(TunnelManager)
        assertEquals(State.DOWN, TunnelManager.state)
        assertTrue(shows(R.string.status_off, R.color.vpn_off, R.string.connect))
    }

    @Test
    fun ceryStreamFlagFollowsConnectAndDisconnect() {
        TunnelManager.connectAsync(true)
        drain(TunnelManager)
        assertTrue(TunnelManager.isUp())
        assertTrue(TunnelManager.wasStartedByCeryStream())
        val seen = mutableListOf<State>()
        val listener: (State) -> Unit = { seen += it }
        TunnelManager.addListener(listener)
        // A connect while already UP is expected to deliver exactly two UP notifications between
        // adding and removing the listener, with no drain in between.
        TunnelManager.connectAsync()
        TunnelManager.removeListener(listener)
        assertEquals(listOf(State.UP, State.UP), seen)
        // Passing false takes the tunnel down but keeps the CeryStream flag, while the default
        // arguments below clear it.
        TunnelManager.disconnectAsync(false)
        drain(TunnelManager)
        assertEquals(State.DOWN, TunnelManager.state)
        assertTrue(TunnelManager.wasStartedByCeryStream())
        TunnelManager.connectAsync()
        TunnelManager.disconnectAsync()
        drain(TunnelManager)
        assertEquals(State.DOWN, TunnelManager.state)
        assertFalse(TunnelManager.wasStartedByCeryStream())
    }

    /**
     * Expects back to be consumed and an AlertDialog to be showing, then clicks the given button
     * and waits for the dialog to close; the dialog is returned for the caller to check.
     */
    private fun backThenAnswer(button: Int): AlertDialog {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        waitFor { !dialog.isShowing }
        return dialog
    }

    @Test
    fun exitYesDisconnectsFinishesAndKills() {
        toggle.performClick()
        drain(TunnelManager)
        assertTrue(TunnelManager.isUp())
        // Yes must take the tunnel down, finish the activity and kill the app's own pid, which
        // ShadowProcess records rather than ending the test JVM.
        backThenAnswer(DialogInterface.BUTTON_POSITIVE)
        drain(TunnelManager)
        assertEquals(State.DOWN, TunnelManager.state)
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun exitNoKeepsTheActivity() {
        assertFalse(backThenAnswer(DialogInterface.BUTTON_NEGATIVE).isShowing)
        assertFalse(activity.isFinishing)
    }
}
