/*
 * GETs admin_summary.php with no body, forwarding its string argument to Api.call.
 */
package com.alrelor.app

import org.json.JSONObject

internal object AdmSummaryRequest : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_summary.php", "GET", null, t)
}
