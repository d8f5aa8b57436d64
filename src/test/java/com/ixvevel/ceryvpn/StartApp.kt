/*
 * Resolves the launcher activity from the manifest via getLaunchIntentForPackage, loads its class
 * by name and runs it through Robolectric against a StubServer serving stubs/www, relative to the
 * working directory. The screen's status, toggle label and update button are then printed to the
 * console.
 */
package com.ixvevel.ceryvpn

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's Start command: opens the manifest's launcher activity against the stand-in server and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer(File("stubs/www"))
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            val update = activity.findViewById<Button>(R.id.btnUpdate)
            // The result is ignored: after 5 s the screen is printed anyway, and the update line
            // then shows "caché".
            waitFor(5_000) { update.visibility == View.VISIBLE }
            println("=== ${type.simpleName} ===")
            println("Statut       : ${activity.findViewById<TextView>(R.id.tvStatus).text}")
            println("Bouton       : ${activity.findViewById<Button>(R.id.btnToggle).text}")
            println("Mise à jour  : \"${update.text}\" (${if (update.visibility == View.VISIBLE) "affiché" else "caché"})")
        } finally {
            server.stop()
        }
    }
}
