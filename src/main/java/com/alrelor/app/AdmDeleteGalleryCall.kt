/*
 * Sends a "delete" action with the gallery item id to admin_gallery.php, then returns the message,
 * or "Deleted" when there is none, or throws Api.ApiError.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteGalleryCall(
    private val id: Int,
) : () -> String {
    override fun invoke(): String {
        val b = JSONObject().put("action", "delete").put("id", id)
        val res = Api.adm(AdmDeleteGalleryCallRequest(b))
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Delete failed"))
        return res.optString("message", "Deleted")
    }
}
