/*
 * Fetches notices from notices.php and maps each object in the notices array to an Api.Notice, in
 * server order.
 */
package com.alrelor.app

import org.json.JSONArray

object NoticesFetcher : () -> List<Api.Notice> {
    override fun invoke(): List<Api.Notice> {
        val res = Api.call("notices.php", "GET")
        Api.throwIfErr(res)
        // A missing notices array gives an empty list; missing fields become 0 or empty strings.
        val arr = res.optJSONArray("notices") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.Notice(
                    o.optInt("id"), o.optString("title"), o.optString("content"),
                    o.optString("media_type"), o.optString("media_url"),
                    o.optString("link_url"), o.optString("created_at")
                )
            }
    }
}
