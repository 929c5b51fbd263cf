/*
 * Builds a toggle action with a user id and active flag, sends it through Api.adm, and returns the
 * reply's message, throwing Api.ApiError unless success is true.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmToggleUserCall(private val id: Int, private val active: Boolean) : () -> String {
    override fun invoke(): String {
        val obj = JSONObject().put("action", "toggle").put("id", id).put("is_active", active)
        val o = Api.adm(AdmToggleUserRequest(obj))
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Update failed"))
        return o.optString("message", "Updated")
    }
}
