/*
 * Fills a User from a JSON object, either updating the given user or creating one from uid, and
 * separately copies paid-access fields into a user.
 */
package com.obrera.library.model.converter.json.from

import android.util.Pair

import com.obrera.library.model.User
import com.obrera.library.model.converter.Converter

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ToUser : Converter<Pair<JSONObject, User>, User> {
    @Throws(JSONException::class)
    override fun convert(from: Pair<JSONObject, User>): User {
        val json = from.first
        // When Pair.second is null, a new user is created from uid; JSON without uid throws.
        val user = from.second ?: when {
            !json.has("uid") -> throw JSONException("Missing user id")
            else -> User(json.getLong("uid"))
        }

        // An existing user may be updated from JSON without a uid, but a uid that is present must
        // match the user's id.
        if (from.second != null && json.has("uid") && json.getLong("uid") != user.id) {
            throw JSONException("Invalid user id")
        }

        user.name = json.getString("name")
        user.email = json.getString("email")

        // An existing hash is kept when the JSON has no hash key; a null hash with no key makes
        // getString throw.
        if (user.hash == null || json.has("hash")) {
            user.hash = json.getString("hash")
        }

        if (json.has("picture") && !json.isNull("picture")) {
            val jsonPicture = json.getJSONObject("picture")
            // Only the 128 entry of picture is read; other sizes are ignored.
            if (jsonPicture.has("128")) {
                user.image = jsonPicture.getString("128")
            }
        }

        return user
    }

    @Throws(JSONException::class)
    fun convertUserPaid(json: JSONObject, model: User) {
        model.paidDays = json.getInt("accessDays")
        // Paid days are counted from the moment of conversion.
        model.paidFrom = Date()
        // A negative count is clamped, for example -3 becomes 0.
        model.paidSnapshots = Math.max(0, json.getJSONObject("m").getInt("r"))

        // A missing freeItems key gives an empty array rather than null.
        if (json.has("freeItems")) {
            val array: JSONArray = json.getJSONArray("freeItems")
            model.freeModels = Array(array.length()) { array.getString(it) }
        } else {
            model.freeModels = arrayOf()
        }
    }
}
