/*
 * Private suspending helpers, each fetching one JSON object from a server endpoint via Api.get.
 */
package com.alrelor.app.ui

import com.alrelor.app.Api
import org.json.JSONObject

private suspend fun fetchNotices(): JSONObject = Api.get("notices.php?limit=50")

/** Fetches feed.php. */
private suspend fun fetchFeed(): JSONObject = Api.get("feed.php")
