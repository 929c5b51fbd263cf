package com.alrelor.app

import org.json.JSONObject

/**
 * POSTs the serialized body to admin_services.php, forwarding its string argument to Api.call.
 */
internal class AdmToggleServiceRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_services.php", "POST", body.toString(), t)
}
