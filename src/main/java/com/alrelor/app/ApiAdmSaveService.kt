/*
 * Copies each field, blank or not, into a JSON body, attaches the image when imageBase64 is
 * non-empty, and sends it through Api.adm with ApiAdmSaveServiceRequest.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveService(
    private val fields: Map<String, String>,
    private val imageBase64: String?,
    private val imageExt: String?,
) : () -> String {
    override fun invoke() : String {
        val body = JSONObject()
        fields.forEach { (k, v) -> body.put(k, v) }
        if (!imageBase64.isNullOrEmpty()) body.put("image_base64", imageBase64).put("image_ext", imageExt)
        val r = Api.adm(ApiAdmSaveServiceRequest(body))
        // Any response without success=true raises Api.ApiError.
        if (!r.optBoolean("success")) throw Api.ApiError(Api.parseErr(r, "Save failed"))
        return r.optString("message", "Saved")
    }
}
