/*
 * Fetches job openings from jobs.php and maps each object in the jobs array to an Api.Job.
 */
package com.alrelor.app

import org.json.JSONArray

object JobsFetcher : () -> List<Api.Job> {
    override fun invoke(): List<Api.Job> {
        val res = Api.call("jobs.php", "GET")
        Api.throwIfErr(res)
        val arr = res.optJSONArray("jobs") ?: JSONArray()
        // vacancy_count defaults to 0 and expired to false when absent; text fields such as
        // deadline and salary stay as raw strings.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.Job(
                    o.optInt("id"), o.optString("title"), o.optString("department"),
                    o.optString("location"), o.optString("employment_type"), o.optString("salary"),
                    o.optInt("vacancy_count", 0), o.optString("description"),
                    o.optString("requirements"), o.optString("image_url"),
                    o.optString("deadline"), o.optBoolean("expired", false)
                )
            }
    }
}
