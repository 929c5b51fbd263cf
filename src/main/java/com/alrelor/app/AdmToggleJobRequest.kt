package com.alrelor.app

import org.json.JSONObject

/**
 * POSTs the serialized body to admin_jobs.php, forwarding its string argument to Api.call.
 */
internal class AdmToggleJobRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_jobs.php", "POST", body.toString(), t)
}
