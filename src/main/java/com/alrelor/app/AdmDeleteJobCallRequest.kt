/*
 * Posts the prebuilt body to admin_jobs.php, passing along the string that Api.adm supplies.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteJobCallRequest(
    private val body: JSONObject,
) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_jobs.php", "POST", body.toString(), t)
}
