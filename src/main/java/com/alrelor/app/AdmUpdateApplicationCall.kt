/*
 * Sends an application status change through Api.adm, returning the reply's message or throwing
 * Api.ApiError when success is false.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmUpdateApplicationCall(private val id: Int, private val status: String?, private val note: String?) :
    () -> String {
    override fun invoke(): String {
        // Null becomes empty and a 620-character note keeps its first 500; the result fills both
        // status_note and hr_note.
        val n = note.orEmpty().let { if (it.length > 500) it.substring(0, 500) else it }
        val obj = JSONObject().put("id", id).put("status", status)
            .put("status_note", n).put("hr_note", n)
        val o = Api.adm(AdmUpdateApplicationRequest(obj))
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Update failed"))
        return o.optString("message", "Updated")
    }
}
