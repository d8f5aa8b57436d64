// Stand-in for the WireGuard tunnel library's Tunnel (com.wireguard.android:tunnel is not served
// here): only what TunnelManager calls.
package com.wireguard.android.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String
    fun onStateChange(newState: State)
}
