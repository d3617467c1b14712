/*
 * Posts one chat message through the API to the room with the given code.
 */
package com.zalmenex.party

internal suspend fun PlayerActivity.sendChatMessage(token: String, code: String, text: String) {
        Api.sendChat(Session.apiBase(this), token, code, text)
    }
