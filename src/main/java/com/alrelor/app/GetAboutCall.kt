/*
 * Loads the about page from about.php: a list of sections plus contact details, with missing parts
 * replaced by empty values.
 */
package com.alrelor.app

import org.json.JSONArray
import org.json.JSONObject

internal object GetAboutCall : () -> Api.AboutData {
    override fun invoke(): Api.AboutData {
        val o = Api.call("about.php", "GET")
        Api.throwIfErr(o)
        // A missing sections array yields no sections.
        val sArr = o.optJSONArray("sections") ?: JSONArray()
        val sections = (0 until sArr.length()).map { sArr.getJSONObject(it) }.map {
            Api.AboutSection(
                it.optString("heading"),
                it.optString("content"),
                it.optString("image_url")
            )
        }
        val c = o.optJSONObject("contact") ?: JSONObject()
        // Only website falls back to a non-empty default; absent phone, email or address become
        // empty.
        return Api.AboutData(
            sections,
            c.optString("phone", ""),
            c.optString("email", ""),
            c.optString("address", ""),
            c.optString("website", "https://app.example")
        )
    }
}
