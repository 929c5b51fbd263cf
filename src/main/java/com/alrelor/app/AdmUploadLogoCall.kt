/*
 * Uploads a base64 logo and its extension via Api.adm, returning the reply's message or Logo
 * updated.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmUploadLogoCall(private val imageBase64: String?, private val imageExt: String?) : () -> String {
    override fun invoke(): String {
        // Null values are dropped from the body by org.json's put.
        val obj = JSONObject().put("action", "logo").put("image_base64", imageBase64)
            .put("image_ext", imageExt)
        val o = Api.adm(AdmUploadLogoRequest(obj))
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Upload failed"))
        return o.optString("message", "Logo updated")
    }
}
