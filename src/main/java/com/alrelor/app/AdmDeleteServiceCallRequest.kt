/*
 * Posts the prebuilt JSON body to admin_services.php, passing along the string that Api.adm
 * supplies.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteServiceCallRequest(
    private val body: JSONObject,
) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_services.php", "POST", body.toString(), t)
}
