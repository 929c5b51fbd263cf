package com.alrelor.app

import org.json.JSONObject

/**
 * POSTs the serialized body to admin_gallery.php, forwarding its string argument to Api.call.
 */
internal class AdmToggleGalleryRequest(private val body: JSONObject) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject = Api.call("admin_gallery.php", "POST", body.toString(), t)
}
