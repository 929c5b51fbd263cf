/*
 * Copies every field into a JSON body, adds the image when present, sends it via Api.adm with
 * ApiAdmSaveDoctorRequest and returns the response message.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveDoctor(
    private val fields: Map<String, String>,
    private val imageBase64: String?,
    private val imageExt: String?,
) : () -> String {
    override fun invoke() : String {
        val body = JSONObject()
        fields.forEach { (k, v) -> body.put(k, v) }
        // An empty or null imageBase64 sends neither image key.
        if (!imageBase64.isNullOrEmpty()) body.put("image_base64", imageBase64).put("image_ext", imageExt)
        val r = Api.adm(ApiAdmSaveDoctorRequest(body))
        if (!r.optBoolean("success")) throw Api.ApiError(Api.parseErr(r, "Save failed"))
        return r.optString("message", "Saved")
    }
}
