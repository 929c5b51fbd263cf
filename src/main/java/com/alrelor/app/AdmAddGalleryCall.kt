/*
 * Builds an "add" gallery body from the constructor fields and sends it to admin_gallery.php
 * through Api.adm. The reply becomes a message string, or an Api.ApiError is thrown.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmAddGalleryCall(
    private val title: String,
    private val description: String,
    private val category: String,
    private val eventDate: String,
    private val imageBase64: String,
    private val imageExt: String,
) : () -> String {
    override fun invoke(): String {
        val b = JSONObject().put("action", "add").put("title", title)
            .put("description", description).put("category", category).put("event_date", eventDate)
            .put("image_base64", imageBase64).put("image_ext", imageExt)
        val res = Api.adm(AdmAddGalleryCallRequest(b))
        // optBoolean is false when "success" is missing or not a boolean, so such replies throw
        // too, with "Upload failed" as the fallback text.
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Upload failed"))
        return res.optString("message", "Uploaded")
    }
}
