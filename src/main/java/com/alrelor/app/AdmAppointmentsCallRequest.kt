/*
 * Sends a GET to admin_appointments.php with status, q and page in the query string. Status and q
 * pass through Api.url, and page is appended as a plain number.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmAppointmentsCallRequest(
    private val status: String,
    private val q: String,
    private val page: Int,
) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_appointments.php?status=" + Api.url(status) + "&q=" + Api.url(q) + "&page=" + page, "GET", null, t)
}
