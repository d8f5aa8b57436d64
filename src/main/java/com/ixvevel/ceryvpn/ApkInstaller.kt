/*
 * Checks and requests the per-app permission to install packages, then hands a downloaded APK to
 * the system installer through a content URI.
 */
package com.ixvevel.ceryvpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/** Autorisation "sources inconnues" et ouverture de l'installateur Android. */
object ApkInstaller {

    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun install(context: Context, file: File): Boolean = try {
        // The authority must match the manifest's FileProvider, and the file must lie in a path
        // that provider shares. Otherwise getUriForFile throws and install returns false, as it
        // also does when no activity takes the intent.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        true
    } catch (_: Exception) {
        false
    }
}
