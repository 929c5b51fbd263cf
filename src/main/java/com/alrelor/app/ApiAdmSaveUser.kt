/*
 * Builds a user add-or-update body from the inputs and sends it through Api.adm with
 * ApiAdmSaveUserRequest.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveUser(
    private val id: Int, private val name: String, private val email: String, private val role: String,
    private val permissions: String, private val password: String, private val isActive: Boolean?,
) : () -> String {
    override fun invoke() : String {
        // An id of 0 or below means add; e.g. id 7 sends action "update" with "id":7.
        val body = JSONObject().put("action", if (id > 0) "update" else "add")
            .put("name", name).put("email", email).put("role", role)
            .put("permissions", if (permissions.isBlank()) JSONObject.NULL else JSONObject(permissions))
        if (id > 0) body.put("id", id)
        if (password.isNotBlank()) body.put("password", password)
        isActive?.let { body.put("is_active", it) }
        val r = Api.adm(ApiAdmSaveUserRequest(body))
        if (!r.optBoolean("success")) throw Api.ApiError(Api.parseErr(r, "Save failed"))
        return r.optString("message", "Saved")
    }
}
