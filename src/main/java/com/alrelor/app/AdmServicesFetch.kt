/*
 * Loads admin services and their categories from one Api.adm response and returns them as a
 * (services, categories) pair; a missing array yields an empty list.
 */
package com.alrelor.app

import org.json.JSONArray

internal object AdmServicesFetch : () -> Pair<List<Api.AdmService>, List<Api.AdmCategory>> {
    override fun invoke(): Pair<List<Api.AdmService>, List<Api.AdmCategory>> {
        val j = Api.adm(ApiAdmServicesRequest)
        Api.throwIfErr(j)
        val arr = j.optJSONArray("list") ?: JSONArray()
        // getJSONObject throws if an element is not an object, which aborts the whole fetch;
        // missing fields fall back to optInt 0, optString empty and optBoolean false.
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            Api.AdmService(
                o.optInt("id"), o.optString("name"),
                o.optInt("category_id"), o.optString("category"),
                o.optString("description"), o.optString("details"),
                o.optString("image_url"),
                o.optBoolean("is_featured"), o.optBoolean("is_published"),
            )
        }
        val cats = j.optJSONArray("categories") ?: JSONArray()
        val catsList = (0 until cats.length()).map { cats.getJSONObject(it) }.map { o ->
            Api.AdmCategory(o.optInt("id"), o.optString("name"))
        }
        return list to catsList
    }
}
