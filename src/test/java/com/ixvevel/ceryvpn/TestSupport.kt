package com.ixvevel.ceryvpn

import android.os.Looper
import java.util.concurrent.ExecutorService
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where background work posts its results, until cond holds or time runs out. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
}

/** RemoteLogger is one per process: each test gets one bound to its own application. */
fun resetLogger() = RemoteLogger::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

/** The private single-thread executor of a RemoteLogger or of TunnelManager, to wait on or hold its queue. */
fun executorOf(owner: Any) = owner.javaClass.getDeclaredField("executor").run { isAccessible = true; get(owner) as ExecutorService }

/** Waits until everything queued on that executor (POSTs, flushes, connects, disconnects) has run. */
fun drain(owner: Any) = executorOf(owner).submit {}.get()
