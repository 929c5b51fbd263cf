/*
 * Fetches one page of appointments filtered by status and q, and maps each entry of the reply's
 * "list" array into an Api.AdmAppointment.
 */
package com.alrelor.app

import org.json.JSONArray

internal class AdmAppointmentsCall(
    private val status: String,
    private val q: String,
    private val page: Int,
) : () -> List<Api.AdmAppointment> {
    override fun invoke(): List<Api.AdmAppointment> {
        val res = Api.adm(AdmAppointmentsCallRequest(status, q, page))
        Api.throwIfErr(res)
        val arr = res.optJSONArray("list") ?: JSONArray()
        // A missing "list" gives an empty result. patient_age is null when the key is absent or
        // JSON null; otherwise optInt is used, so a non-numeric age becomes 0.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { a ->
            Api.AdmAppointment(a.optInt("id"), a.optString("reference_no"), a.optString("patient_name"), a.optString("patient_phone"), if (a.has("patient_age") && !a.isNull("patient_age")) a.optInt("patient_age") else null, a.optString("doctor_name"), a.optString("date"), a.optString("time"), a.optString("reason"), a.optString("status"), a.optString("status_note"), a.optString("created_at"))
        }
    }
}
