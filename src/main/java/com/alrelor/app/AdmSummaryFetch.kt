/*
 * Loads the admin dashboard summary in one Api.adm call and unpacks it into four results, returned
 * as one Api.Quadruple: the signed-in user, the dashboard counters, the recent appointments paired
 * with the recent applications, and the raw permissions JSON. As a side effect it saves a
 * non-blank permission set through Prefs, so the stored permissions are updated before the caller
 * reads the result.
 */
package com.alrelor.app

import org.json.JSONArray
import org.json.JSONObject

internal object AdmSummaryFetch : () -> Api.Quadruple<Api.User, Api.AdmStats, Pair<List<Api.AdmAppointment>, List<Api.AdmApplication>>, String> {
    override fun invoke(): Api.Quadruple<Api.User, Api.AdmStats, Pair<List<Api.AdmAppointment>, List<Api.AdmApplication>>, String> {
        val j = Api.adm(AdmSummaryRequest)
        Api.throwIfErr(j)
        // Absent objects become empty JSONObjects, so every lookup below falls back to an opt
        // default instead of throwing.
        val me = j.optJSONObject("me") ?: JSONObject()
        val s = j.optJSONObject("stats") ?: JSONObject()
        val stats = Api.AdmStats(
            appts_total = s.optInt("appointments_total"),
            appts_pending = s.optInt("appointments_pending"),
            appts_today = s.optInt("appointments_today"),
            apps_total = s.optInt("applications_total"),
            apps_pending = s.optInt("applications_pending"),
            notices_active = s.optInt("notices_active"),
            doctors = s.optInt("doctors"),
            jobs_open = s.optInt("jobs_open"),
            unread_messages = s.optInt("messages_unread"),
        )
        // Only id, name and role are read from me; the third and fifth constructor arguments stay
        // empty.
        val user = Api.User(me.optInt("id"), me.optString("name"), "", me.optString("role"), "")
        // Keep the stored super-admin flag and only refresh the permission set
        val permsRaw = j.optJSONObject("permissions")?.toString().orEmpty()
        // An absent permissions object gives an empty string, which skips the save and is returned
        // as is; an empty object still serializes to {}, so it is saved.
        if (permsRaw.isNotBlank()) Prefs.savePermissions(Prefs.isSuperAdmin(), permsRaw)

        val recentApptArr = j.optJSONArray("recent_appointments") ?: JSONArray()
        // patient_age is checked with has and isNull because optInt would turn a missing or null
        // age into 0, hiding the difference between unknown and zero; type, message and created_at
        // are not read here and stay empty.
        val recentAppointments = (0 until recentApptArr.length()).map { recentApptArr.getJSONObject(it) }.map { o ->
            Api.AdmAppointment(
                id = o.optInt("id"),
                reference_no = o.optString("reference_no"),
                patient_name = o.optString("patient_name"),
                patient_phone = o.optString("patient_phone"),
                patient_age = if (o.has("patient_age") && !o.isNull("patient_age")) o.optInt("patient_age") else null,
                doctor_name = o.optString("doctor_name"),
                preferred_date = o.optString("date"),
                preferred_time = o.optString("time"),
                type = "",
                status = o.optString("status"),
                message = "",
                created_at = "",
            )
        }
        val recentAppArr = j.optJSONArray("recent_applications") ?: JSONArray()
        val recentApplications = (0 until recentAppArr.length()).map { recentAppArr.getJSONObject(it) }.map { o ->
            Api.AdmApplication(
                o.optInt("id"),
                o.optString("application_no"),
                o.optString("full_name"),
                "",
                o.optString("phone"),
                "", "",
                "", "", "", "",
                o.optString("status"),
                o.optString("created_at"),
                o.optString("job_title"),
            )
        }
        return Api.Quadruple(user, stats, recentAppointments to recentApplications, permsRaw)
    }
}
