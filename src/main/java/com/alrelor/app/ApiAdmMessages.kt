/*
 * Loads admin messages through Api.adm with AdmMessagesRequest and turns each entry of the
 * response's "list" array into an Api.AdmMessage.
 */
package com.alrelor.app

import org.json.JSONArray

internal object ApiAdmMessages : () -> List<Api.AdmMessage> {
    override fun invoke(): List<Api.AdmMessage> {
        val r = Api.adm(AdmMessagesRequest); Api.throwIfErr(r)
        val a = r.optJSONArray("list") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            // Absent keys give 0 for id and empty strings elsewhere.
            Api.AdmMessage(it.optInt("id"), it.optString("name"), it.optString("phone"), it.optString("email"),
                it.optString("subject"), it.optString("message"), it.optString("status"), it.optString("created_at"))
        }
    }
}
