/*
 * Posts a toggle action that sets is_published for the gallery entry with the given id. A missing
 * or false success field throws Api.ApiError, with parseErr's text or "Update failed".
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmToggleGallery(private val id: Int, private val published: Boolean) : () -> String {
    override fun invoke(): String {
        val body = JSONObject().put("action", "toggle").put("id", id).put("is_published", published)
        val j = Api.adm(AdmToggleGalleryRequest(body))
        if (!j.optBoolean("success")) throw Api.ApiError(Api.parseErr(j, "Update failed"))
        return j.optString("message", "Updated")
    }
}
