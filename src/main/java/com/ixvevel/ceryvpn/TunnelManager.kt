package com.ixvevel.ceryvpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * Wrapper autour de GoBackend pour gérer le tunnel WireGuard.
 *
 * La permission VPN doit avoir été octroyée (voir prepareIntent).
 *
 * Le tunnel s'identifie par le nom "cery-es".
 */
object TunnelManager {

    private const val TUNNEL_NAME = "cery-es"
    private const val TAG = "CeryVPN"
    private const val PREFS = "ceryvpn"
    private const val KEY_BY_CS = "started_by_cerystream"

    enum class State { DOWN, CONNECTING, UP, ERROR }

    @Volatile var state: State = State.DOWN
        private set

    private var backend: GoBackend? = null
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var app: Context

    /** Listeners qui sont notifiés à chaque transition d'état. */
    private val listeners = CopyOnWriteArraySet<(State) -> Unit>()

    /** Tunnel instance non-null pour passer à setState. */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            state = when (newState) {
                Tunnel.State.UP -> State.UP
                Tunnel.State.DOWN -> State.DOWN
                Tunnel.State.TOGGLE -> state
            }
            notifyListeners()
        }
    }

    fun init(context: Context) {
        app = context.applicationContext
        backend = GoBackend(app)
    }

    /** SharedPreferences persistantes pour mémoriser le déclencheur du tunnel. */
    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Mémorise si le tunnel a été déclenché par CeryStream. */
    fun setStartedByCeryStream(value: Boolean) {
        prefs().edit().putBoolean(KEY_BY_CS, value).apply()
    }

    fun wasStartedByCeryStream(): Boolean = prefs().getBoolean(KEY_BY_CS, false)

    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
        // Notifie immédiatement avec l'état courant.
        listener(state)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        listeners.forEach { it(state) }
    }

    /** Renvoie l'Intent à lancer via startActivityForResult si la permission VPN manque. */
    fun prepareIntent(context: Context): Intent? =
        VpnService.prepare(context)

    /** Connecte le tunnel en lisant la config WireGuard par défaut dans les assets. */
    fun connectAsync(fromCeryStream: Boolean = false) {
        if (fromCeryStream) {
            setStartedByCeryStream(true)
        }

        if (state == State.UP) {
            // Déjà UP : on notifie juste les listeners.
            Log.i(TAG, "tunnel déjà UP — flag CS=$fromCeryStream")
            runCatching {
                RemoteLogger.getInstance(app).log("INFO", "VPN", "tunnel déjà UP (CONNECT CS)")
            }
            notifyListeners()
            return
        }

        state = State.CONNECTING
        notifyListeners()

        executor.execute {
            try {
                val b = backend ?: GoBackend(app).also { backend = it }
                app.assets.open("wg-es.conf").use { input ->
                    val config = Config.parse(input)
                    b.setState(tunnel, Tunnel.State.UP, config)
                }
                state = State.UP
                Log.i(TAG, "tunnel UP ES")
                runCatching {
                    RemoteLogger.getInstance(app).log("INFO", "VPN", "tunnel UP ES")
                }
            } catch (e: Exception) {
                Log.e(TAG, "connect failed", e)
                state = State.ERROR
                runCatching {
                    RemoteLogger.getInstance(app).log("ERROR", "VPN", "connect failed: ${e.message}")
                }
            }
            notifyListeners()
        }
    }

    /** Coupe le tunnel.
     *  @param clearCeryStreamFlag si true (défaut), supprime le flag CS.
     */
    fun disconnectAsync(clearCeryStreamFlag: Boolean = true) {
        executor.execute {
            try {
                val b = backend ?: return@execute
                b.setState(tunnel, Tunnel.State.DOWN, null)
                state = State.DOWN
                if (clearCeryStreamFlag) setStartedByCeryStream(false)
                Log.i(TAG, "tunnel DOWN")
            } catch (e: Exception) {
                Log.e(TAG, "disconnect failed", e)
                state = State.ERROR
            }
            notifyListeners()
        }
    }

    fun isUp(): Boolean = state == State.UP
}
