/*
 * Loads the admin gallery list and maps each JSON entry into an Api.AdmGalleryItem.
 */
package com.alrelor.app

import org.json.JSONArray

object AdmGalleryAction : () -> List<Api.AdmGalleryItem> {
    override fun invoke(): List<Api.AdmGalleryItem> {
        val j = Api.adm { Api.call("admin_gallery.php", "GET", null, it) }
        Api.throwIfErr(j)
        // A response without a list yields an empty list.
        val arr = j.optJSONArray("list") ?: JSONArray()
        // Non-object entries make getJSONObject throw, and absent fields read as 0, an empty
        // string or false.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Api.AdmGalleryItem(
                id = it.optInt("id"),
                title = it.optString("title"),
                description = it.optString("description"),
                type = it.optString("type"),
                category = it.optString("category"),
                thumbUrl = it.optString("thumb_url"),
                eventDate = it.optString("event_date"),
                isPublished = it.optBoolean("is_published"),
                createdAt = it.optString("created_at"))
        }
    }
}
