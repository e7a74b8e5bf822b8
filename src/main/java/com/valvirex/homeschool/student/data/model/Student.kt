/*
 * Models a student profile parsed by Gson, with the linked account nested as a StudentUser object
 * under the userId key.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike the exam models, this class is not Serializable, and its nullable fields hold null when a
 * key is missing.
 */
data class Student(
    @SerializedName("_id") val id: String,
    @SerializedName("userId") val user: StudentUser,
    @SerializedName("grade") val grade: String,
    @SerializedName("language") val language: String,
    @SerializedName("selectedSubjects") val selectedSubjects: List<String>? = null,
    @SerializedName("isSpecialNeeds") val isSpecialNeeds: Boolean? = null,
    @SerializedName("gapNumber") val gapNumber: String? = null,
    @SerializedName("parentId") val parentId: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null
)
