/*
 * Fetches the admin job postings and maps each JSON entry into an Api.AdmJob.
 */
package com.alrelor.app

import org.json.JSONArray

object AdmJobsAction : () -> List<Api.AdmJob> {
    override fun invoke(): List<Api.AdmJob> {
        val j = Api.adm { Api.call("admin_jobs.php", "GET", null, it) }
        Api.throwIfErr(j)
        // A missing list gives an empty result.
        val arr = j.optJSONArray("list") ?: JSONArray()
        // Salary bounds are passed to Api.numStr as raw values, so numbers, strings or null all
        // reach it unchanged. vacancyCount falls back to 0, and other absent fields read as an
        // empty string or false.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Api.AdmJob(
                id = it.optInt("id"),
                title = it.optString("title"),
                department = it.optString("department"),
                location = it.optString("location"),
                employmentType = it.optString("employment_type"),
                vacancyCount = it.optInt("vacancy_count", 0),
                salaryMin = Api.numStr(it.opt("salary_min")),
                salaryMax = Api.numStr(it.opt("salary_max")),
                salaryNote = it.optString("salary_note"),
                description = it.optString("description"),
                requirements = it.optString("requirements"),
                imageUrl = it.optString("image_url"),
                deadline = it.optString("deadline"),
                isPublished = it.optBoolean("is_published"),
                createdAt = it.optString("created_at"))
        }
    }
}
