/*
 * Posts the prepared JSON body, serialized to a string, to admin_doctors.php through Api.call with
 * t.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveDoctorRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_doctors.php", "POST", body.toString(), t)
}
