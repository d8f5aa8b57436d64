// Stand-in for the WireGuard library's Config: parses and checks the wg-quick text.
package com.wireguard.config

import java.io.InputStream
import java.util.Base64

class Config private constructor() {
    companion object {
        private val KEYS = mapOf(
            "Interface" to setOf("PrivateKey", "Address", "DNS", "ListenPort", "MTU"),
            "Peer" to setOf("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive")
        )
        private val CIDR = Regex("[0-9a-fA-F.:]+(/\\d{1,3})?")
        private val ENDPOINT = Regex("(\\[[0-9a-fA-F:]+]|[^:\\[\\]]+):(\\d{1,5})")

        /**
         * Here a failed check throws IllegalArgumentException, where the WireGuard library throws
         * BadConfigException. The parse also returns an empty Config, while the library's Config
         * holds the parsed interface and peers.
         */
        fun parse(input: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            for (raw in input.bufferedReader().readLines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1)
                    require(name in KEYS) { "unknown section $line" }
                    sections += name to mutableMapOf()
                    continue
                }
                val (section, values) = sections.lastOrNull() ?: throw IllegalArgumentException("no section before $line")
                val key = line.substringBefore('=', "").trim()
                require(key in KEYS.getValue(section)) { "bad line in [$section]: $line" }
                values[key] = line.substringAfter('=').trim()
            }
            val interfaces = sections.filter { it.first == "Interface" }.map { it.second }
            val peers = sections.filter { it.first == "Peer" }.map { it.second }
            require(interfaces.size == 1) { "exactly one [Interface] expected" }
            checkKey(interfaces[0]["PrivateKey"], "PrivateKey")
            checkCidrs(interfaces[0]["Address"], "Address")
            for (peer in peers) {
                checkKey(peer["PublicKey"], "PublicKey")
                checkCidrs(peer["AllowedIPs"], "AllowedIPs")
                peer["Endpoint"]?.let { endpoint ->
                    val port = ENDPOINT.matchEntire(endpoint)?.groupValues?.get(2)?.toInt()
                    require(port != null && port in 1..65535) { "bad Endpoint $endpoint" }
                }
            }
            return Config()
        }

        private fun checkKey(value: String?, name: String) {
            val bytes = runCatching { Base64.getDecoder().decode(value ?: "") }.getOrNull()
            require(bytes != null && bytes.size == 32) { "bad or missing $name" }
        }

        private fun checkCidrs(value: String?, name: String) {
            val parts = value?.split(',')?.map { it.trim() }.orEmpty()
            require(parts.isNotEmpty() && parts.all { CIDR.matches(it) && it.any { c -> c == '.' || c == ':' } }) {
                "bad or missing $name"
            }
        }
    }
}
