/*
 * Fetches friend data from the session's API base using the given token.
 */
package com.zalmenex.party

import org.json.JSONObject

internal suspend fun PlayerActivity.loadFriends(token: String): JSONObject = Api.friends(Session.apiBase(this), token)
