/*
 * Creates a library room for the chosen title on the API, then sends the given friend a play
 * request carrying the new room's code, and returns the room.
 */
package com.zalmenex.party

import org.json.JSONObject

internal suspend fun PlayerActivity.inviteFriendRoom(token: String, hash: String, title: String, quality: String, user: JSONObject): JSONObject {
        val created = Api.createLibraryRoom(Session.apiBase(this), token, hash, title, quality)
        Api.requestPlay(Session.apiBase(this), token, user.getString("id"), created.getString("code"))
        return created
    }
