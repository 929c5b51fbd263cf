/*
 * Publishes a notice by building an "add" body and sending it to admin_notices.php through
 * Api.adm. It returns the reply message, or throws Api.ApiError when "success" is not true.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmAddNoticeCall(
    private val title: String,
    private val content: String,
    private val linkUrl: String,
    private val imageBase64: String?,
    private val imageExt: String,
) : () -> String {
    override fun invoke(): String {
        // A null or empty imageBase64 leaves out both image keys, so imageExt is then ignored;
        // title, content and link_url are always sent.
        val b = JSONObject().put("action", "add").put("title", title).put("content", content).put("link_url", linkUrl)
        // The image is optional for notices
        if (!imageBase64.isNullOrEmpty()) b.put("image_base64", imageBase64).put("image_ext", imageExt)
        val res = Api.adm(AdmAddNoticeCallRequest(b))
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Publish failed"))
        return res.optString("message", "Published")
    }
}
