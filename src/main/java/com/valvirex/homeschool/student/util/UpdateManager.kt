/*
 * Offers an app update. checkForUpdates fetches the published version in the activity's lifecycle
 * scope, so the check stops with the activity. A dialog appears only when the reply succeeds, has
 * a body and carries a higher versionCode than this build. Choosing Update hands the APK URL to
 * whatever app handles ACTION_VIEW.
 */
package com.valvirex.homeschool.student.util

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valvirex.homeschool.student.BuildConfig
import com.valvirex.homeschool.student.data.remote.AppVersionResponse
import com.valvirex.homeschool.student.data.remote.RetrofitClient
import kotlinx.coroutines.launch

/**
 * Offers the new APK when the server's versionCode is above this build's. A failed check is
 * ignored.
 */
class UpdateManager(private val activity: AppCompatActivity) {

    fun checkForUpdates() {
        activity.lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.checkAppVersion()
                val version = response.body()
                // Worked example: a server code of 13 against a build of 12 shows the dialog,
                // while 12 against 12 does not. An error status or an empty body shows nothing.
                if (response.isSuccessful && version != null && version.versionCode > BuildConfig.VERSION_CODE) {
                    showUpdateDialog(version)
                }
            } catch (e: Exception) {
                // No update offer when the check fails
            }
        }
    }

    private fun showUpdateDialog(version: AppVersionResponse) {
        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("Version ${version.versionName} is available.\n\n${version.releaseNotes.orEmpty()}")
            .setPositiveButton("Update") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(version.apkUrl)))
            }
            .setNegativeButton("Later", null)
            .show()
    }
}
