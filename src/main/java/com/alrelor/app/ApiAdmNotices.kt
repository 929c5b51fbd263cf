/*
 * Loads admin notices through Api.adm with ApiAdmNoticesRequest and maps each "list" entry to an
 * Api.AdmNotice.
 */
package com.alrelor.app

import org.json.JSONArray

internal object ApiAdmNotices : () -> List<Api.AdmNotice> {
    override fun invoke(): List<Api.AdmNotice> {
        val r = Api.adm(ApiAdmNoticesRequest); Api.throwIfErr(r)
        // Without "list" the result is an empty list.
        val a = r.optJSONArray("list") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            Api.AdmNotice(it.optInt("id"), it.optString("title"), it.optString("content"),
                it.optString("media_type"), it.optString("media_url"), it.optString("link_url"),
                it.optBoolean("is_active"), it.optString("created_at"))
        }
    }
}
