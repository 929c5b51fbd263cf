/*
 * Deletes one admin user by id through admin_users.php and returns the server's message text.
 */
package com.alrelor.app

import org.json.JSONObject

class AdmDeleteUserAction(private val id: Int) : () -> String {
    override fun invoke(): String {
        val body = JSONObject().put("action", "delete").put("id", id)
        val j = Api.adm { Api.call("admin_users.php", "POST", body.toString(), it) }
        // A missing or false success flag counts as failure, as here.
        if (!j.optBoolean("success")) throw Api.ApiError(Api.parseErr(j, "Delete failed"))
        return j.optString("message", "Deleted")
    }
}
