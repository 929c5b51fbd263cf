/*
 * Fetches doctors with a GET to doctors.php and maps each object in the response's doctors array
 * to an Api.Doctor.
 */
package com.alrelor.app

import org.json.JSONArray

object DoctorsFetcher : () -> List<Api.Doctor> {
    override fun invoke(): List<Api.Doctor> {
        val res = Api.call("doctors.php", "GET")
        Api.throwIfErr(res)
        // A missing doctors key yields an empty list rather than an error.
        val arr = res.optJSONArray("doctors") ?: JSONArray()
        // Missing fields fall back to 0 or empty text; a missing or non-numeric fee reaches
        // Api.fmtFee as NaN, not 0.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.Doctor(
                    o.optInt("id"), o.optString("name"), o.optString("specialty"),
                    o.optString("qualification"), o.optString("bio"), o.optString("photo_url"),
                    o.optString("phone"), Api.fmtFee(o.optDouble("fee", Double.NaN)),
                    o.optString("days"), o.optString("time_start"), o.optString("time_end")
                )
            }
    }
}
