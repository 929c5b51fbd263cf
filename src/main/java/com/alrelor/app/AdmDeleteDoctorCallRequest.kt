/*
 * Posts the prebuilt body to admin_doctors.php, passing along the string that Api.adm supplies.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteDoctorCallRequest(
    private val body: JSONObject,
) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_doctors.php", "POST", body.toString(), t)
}
