/*
 * Posts the prebuilt JSON body to admin_appointments.php, forwarding its string argument as
 * Api.call's fourth parameter.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmUpdateAppointmentRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_appointments.php", "POST", body.toString(), t)
}
