/*
 * Looks up one appointment by reference number and phone through a GET on status.php and maps it
 * to Api.MyAppointment.
 */
package com.alrelor.app

import org.json.JSONObject

internal class CheckAppointmentStatusCall(private val refNo: String?, private val phone: String?) :
    () -> Api.MyAppointment {
    override fun invoke(): Api.MyAppointment {
        // Gives status.php?action=appointment&reference_no=R&phone=P, with each value passed
        // through Api.url first.
        val q = "?action=appointment&reference_no=" + Api.url(refNo) + "&phone=" + Api.url(phone)
        val o = Api.call("status.php$q", "GET")
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Status check failed"))
        // A success reply without an appointment object yields an Api.MyAppointment of empty
        // strings.
        val a = o.optJSONObject("appointment") ?: JSONObject()
        return Api.MyAppointment(
            a.optString("reference_no"), a.optString("patient_name"),
            a.optString("doctor_name"), a.optString("specialty"),
            a.optString("date"), a.optString("time"),
            a.optString("status"), a.optString("status_note"),
            a.optString("created_at")
        )
    }
}
