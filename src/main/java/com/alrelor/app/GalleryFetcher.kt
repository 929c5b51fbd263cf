/*
 * Loads gallery.php and builds an Api.GalleryItem for each object in its gallery array.
 */
package com.alrelor.app

import org.json.JSONArray

object GalleryFetcher : () -> List<Api.GalleryItem> {
    override fun invoke(): List<Api.GalleryItem> {
        val res = Api.call("gallery.php", "GET")
        Api.throwIfErr(res)
        val arr = res.optJSONArray("gallery") ?: JSONArray()
        // getJSONObject throws if an array element is not an object, so one bad entry fails the
        // whole fetch.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.GalleryItem(
                    o.optInt("id"), o.optString("title"), o.optString("description"),
                    o.optString("type"), o.optString("media_url"), o.optString("thumb_url")
                )
            }
    }
}
