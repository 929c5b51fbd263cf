/*
 * Requests admin_notices.php by GET with no body, passing t through to Api.call.
 */
package com.alrelor.app

import org.json.JSONObject

internal object ApiAdmNoticesRequest : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_notices.php", "GET", null, t)
}
