package com.alrelor.app

import org.json.JSONObject

/**
 * POSTs the serialized body to admin_notices.php, forwarding its string argument to Api.call.
 */
internal class AdmToggleNoticeRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_notices.php", "POST", body.toString(), t)
}
