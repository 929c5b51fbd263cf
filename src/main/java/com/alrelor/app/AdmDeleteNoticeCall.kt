/*
 * Sends a "delete" action with the notice id to admin_notices.php, then returns the message, or
 * "Deleted" when there is none, or throws Api.ApiError.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteNoticeCall(
    private val id: Int,
) : () -> String {
    override fun invoke(): String {
        val b = JSONObject().put("action", "delete").put("id", id)
        val res = Api.adm(AdmDeleteNoticeCallRequest(b))
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Delete failed"))
        return res.optString("message", "Deleted")
    }
}
