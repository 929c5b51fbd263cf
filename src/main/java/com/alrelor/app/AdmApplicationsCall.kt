/*
 * Fetches one page of job applications filtered by status and q, and maps each entry of the
 * reply's "list" array into an Api.AdmApplication.
 */
package com.alrelor.app

import org.json.JSONArray

internal class AdmApplicationsCall(
    private val status: String,
    private val q: String,
    private val page: Int,
) : () -> List<Api.AdmApplication> {
    override fun invoke(): List<Api.AdmApplication> {
        val res = Api.adm(AdmApplicationsCallRequest(status, q, page))
        Api.throwIfErr(res)
        // A missing or non-array "list" gives an empty result. Absent string fields become "" and
        // a missing id becomes 0. For experience_years, "3.0" becomes "3", while "3.5" stays as it
        // is.
        val arr = res.optJSONArray("list") ?: JSONArray()
        // experience_years may come back as a decimal such as "3.0"
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { a ->
            Api.AdmApplication(a.optInt("id"), a.optString("application_no"), a.optString("full_name"), a.optString("email"), a.optString("phone"), a.optString("gender"), a.optString("qualification"), a.optString("experience_years").removeSuffix(".0"), a.optString("address"), a.optString("cover_note"), a.optString("resume_url"), a.optString("status"), a.optString("created_at"), a.optString("job_title"))
        }
    }
}
