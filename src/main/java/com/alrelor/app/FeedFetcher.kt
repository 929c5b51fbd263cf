/*
 * Fetches feed entries with a GET to feed.php and maps each object in the items array to an
 * Api.FeedItem, in server order.
 */
package com.alrelor.app

import org.json.JSONArray

object FeedFetcher : () -> List<Api.FeedItem> {
    override fun invoke(): List<Api.FeedItem> {
        val res = Api.call("feed.php", "GET")
        Api.throwIfErr(res)
        // No items array means an empty feed.
        val arr = res.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.FeedItem(
                    o.optString("type"), o.optInt("id"), o.optString("title"),
                    o.optString("subtitle"), o.optString("text"),
                    o.optString("image_url"), o.optString("created_at")
                )
            }
    }
}
