/*
 * Issues a bodiless GET to admin_users.php, forwarding its string argument to Api.call.
 */
package com.alrelor.app

import org.json.JSONObject

internal object AdmUsersRequest : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_users.php", "GET", null, t)
}
