package com.alrelor.app

import org.json.JSONObject

/**
 * POSTs the serialized body to admin_doctors.php, forwarding its string argument to Api.call.
 */
internal class AdmToggleDoctorRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_doctors.php", "POST", body.toString(), t)
}
