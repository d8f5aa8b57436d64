/*
 * Holds the server URLs for update metadata, APK downloads and log upload.
 */
package com.ixvevel.ceryvpn

object Endpoints {
    const val HOST_IP = "203.0.113.10"
    const val DOMAIN = "updates.example"
    const val VERSION_JSON = "https://${DOMAIN}/apks/CeryVPN/version.json"
    /**
     * The HTTP forms of version.json and the log endpoint address the host IP instead of the
     * domain.
     */
    const val VERSION_JSON_HTTP = "http://$HOST_IP/apks/CeryVPN/version.json"
    const val APK_BASE = "https://${DOMAIN}/apks/CeryVPN/"
    const val LOGS_API = "https://${DOMAIN}/app-logs/ceryvpn.php"
    const val LOGS_API_HTTP = "http://$HOST_IP/app-logs/ceryvpn.php"
}
