/*
 * Saves a job: non-blank fields plus id and action go into a JSON body, the image is added when
 * given, and Api.adm sends it with ApiAdmSaveJobRequest.
 */
package com.alrelor.app

import org.json.JSONObject

internal class ApiAdmSaveJob(
    private val fields: Map<String, String>,
    private val imageBase64: String?,
    private val imageExt: String?,
) : () -> String {
    override fun invoke() : String {
        val body = JSONObject()
        // Blank values are left out, except for "id" and "action"
        fields.forEach { (k, v) -> if (v.isNotBlank() || k == "id" || k == "action") body.put(k, v) }
        if (!imageBase64.isNullOrEmpty()) body.put("image_base64", imageBase64).put("image_ext", imageExt)
        val r = Api.adm(ApiAdmSaveJobRequest(body))
        if (!r.optBoolean("success")) throw Api.ApiError(Api.parseErr(r, "Save failed"))
        return r.optString("message", "Saved")
    }
}
