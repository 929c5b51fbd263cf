/*
 * Looks up one job application by application number and phone through status.php and maps it to
 * Api.MyApplication.
 */
package com.alrelor.app

import org.json.JSONObject

internal class CheckJobStatusCall(private val appNo: String?, private val phone: String?) :
    () -> Api.MyApplication {
    override fun invoke(): Api.MyApplication {
        val q = "?action=job&application_no=" + Api.url(appNo) + "&phone=" + Api.url(phone)
        val o = Api.call("status.php$q", "GET")
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Status check failed"))
        // Missing application data yields empty strings, as optString defaults to empty.
        val a = o.optJSONObject("application") ?: JSONObject()
        // Arguments are positional, so their order must match Api.MyApplication's constructor.
        return Api.MyApplication(
            a.optString("application_no"), a.optString("full_name"),
            a.optString("job_title"), a.optString("department"),
            a.optString("status"), a.optString("created_at")
        )
    }
}
