/*
 * Fetches the admin doctor list and turns each JSON entry into an Api.AdmDoctor, reading fields by
 * their snake_case keys.
 */
package com.alrelor.app

import org.json.JSONArray

object AdmDoctorsAction : () -> List<Api.AdmDoctor> {
    override fun invoke(): List<Api.AdmDoctor> {
        val j = Api.adm { Api.call("admin_doctors.php", "GET", null, it) }
        Api.throwIfErr(j)
        // With no list key the result is empty rather than an error.
        val arr = j.optJSONArray("list") ?: JSONArray()
        // getJSONObject throws if any entry is not an object.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Absent keys fall back to opt defaults: 0, an empty string or false. A missing fee
            // becomes NaN before it reaches Api.fmtFee.
            Api.AdmDoctor(
                id = it.optInt("id"),
                name = it.optString("name"),
                specialty = it.optString("specialty"),
                qualification = it.optString("qualification"),
                registrationNo = it.optString("registration_no"),
                bio = it.optString("bio"),
                photoUrl = it.optString("photo_url"),
                phone = it.optString("phone"),
                fee = Api.fmtFee(it.optDouble("fee", Double.NaN)),
                consultationDays = it.optString("consultation_days"),
                timeStart = it.optString("time_start"),
                timeEnd = it.optString("time_end"),
                isFeatured = it.optBoolean("is_featured"),
                isPublished = it.optBoolean("is_published"))
        }
    }
}
