/*
 * Sends a "delete" action with the job id to admin_jobs.php, then returns the reply message, or
 * throws Api.ApiError when "success" is not true.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteJobCall(
    private val id: Int,
) : () -> String {
    override fun invoke(): String {
        val b = JSONObject().put("action", "delete").put("id", id)
        val res = Api.adm(AdmDeleteJobCallRequest(b))
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Delete failed"))
        return res.optString("message", "Deleted")
    }
}
