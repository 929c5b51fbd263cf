/*
 * Sends the site settings as one JSON body with action "save" through Api.adm and
 * ApiAdmSaveSettingsRequest, returning the response message.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveSettings(
    private val appName: String, private val siteName: String,
    private val phone: String, private val email: String, private val address: String,
) : () -> String {
    override fun invoke() : String {
        val body = JSONObject().put("action", "save").put("app_name", appName).put("site_name", siteName)
            .put("phone", phone).put("email", email).put("address", address)
        val r = Api.adm(ApiAdmSaveSettingsRequest(body))
        // Failure is any response whose success is not true.
        if (!r.optBoolean("success")) throw Api.ApiError(Api.parseErr(r, "Save failed"))
        return r.optString("message", "Saved")
    }
}
