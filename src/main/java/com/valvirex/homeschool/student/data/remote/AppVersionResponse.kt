/*
 * Describes the published app version returned by the version check.
 */
package com.valvirex.homeschool.student.data.remote

data class AppVersionResponse(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String? = null
)
