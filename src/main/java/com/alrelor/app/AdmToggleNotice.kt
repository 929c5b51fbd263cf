/*
 * Posts a toggle action for a notice; unlike the other toggles this one sends is_active, not
 * is_published. It throws Api.ApiError unless success is true, and otherwise returns the message
 * or "Updated".
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmToggleNotice(private val id: Int, private val active: Boolean) : () -> String {
    override fun invoke(): String {
        val body = JSONObject().put("action", "toggle").put("id", id).put("is_active", active)
        val j = Api.adm(AdmToggleNoticeRequest(body))
        if (!j.optBoolean("success")) throw Api.ApiError(Api.parseErr(j, "Update failed"))
        return j.optString("message", "Updated")
    }
}
