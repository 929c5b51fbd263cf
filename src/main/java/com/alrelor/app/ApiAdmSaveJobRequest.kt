/*
 * Posts the job body as a JSON string to admin_jobs.php via Api.call, forwarding t.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveJobRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_jobs.php", "POST", body.toString(), t)
}
