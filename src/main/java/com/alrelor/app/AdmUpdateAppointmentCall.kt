/*
 * Sends an appointment status and note via Api.adm and returns the reply's message.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmUpdateAppointmentCall(private val id: Int, private val status: String?, private val note: String?) :
    () -> String {
    override fun invoke(): String {
        // org.json's put removes a key given null, so a null status or note is absent from the
        // body rather than sent.
        val obj = JSONObject().put("id", id).put("status", status)
            .put("status_note", note)
        val o = Api.adm(AdmUpdateAppointmentRequest(obj))
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Update failed"))
        return o.optString("message", "Updated")
    }
}
