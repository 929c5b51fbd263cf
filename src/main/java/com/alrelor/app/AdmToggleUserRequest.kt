/*
 * POSTs the serialized JSON body to admin_users.php, forwarding its string argument to Api.call.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmToggleUserRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_users.php", "POST", body.toString(), t)
}
