package com.zalmenex.party

import org.json.JSONObject

/**
 * Fetches this room's messages; failures propagate to the caller.
 */
internal suspend fun PlayerActivity.chatHistory(token: String, code: String): JSONObject = Api.messages(Session.apiBase(this), token, code)
