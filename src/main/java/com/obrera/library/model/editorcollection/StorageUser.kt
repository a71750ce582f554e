/*
 * Loads a user's editor collection by first trying to refresh it from the web and then reading
 * whatever the local store holds. A successful response replaces the stored list with records
 * built from each item's url and color. Network or JSON failures are swallowed, so load still
 * returns the previously cached list. Instances come from the companion Holder through create.
 */
package com.obrera.library.model.editorcollection

import com.obrera.library.api.ObreRa
import com.obrera.library.application.Application
import com.obrera.library.services.utility.Formatter

import org.json.JSONException

import retrofit.RetrofitError

class StorageUser private constructor(userId: Long) : StorageUserBased("user", userId) {

    private val formatter: Formatter by lazy { Application.get(Formatter::class.java) }
    private val api: ObreRa by lazy { Application.get(ObreRa::class.java) }

    companion object : StorageUserBased.Holder() {
        override fun create(data: Long) = StorageUser(data)
    }

    override fun load(): List<EditorCollection.Record> {
        loadFromWeb()
        return backend.load()
    }

    private fun loadFromWeb() {
        // A userId of 0 skips the network call, so load returns only cached records.
        if (userId == 0L) return
        try {
            val response = api.getTexturesUser()
            if (!response.hasError()) {
                val items = response.`object`.getJSONArray("items")
                // save replaces the whole stored list, so records held only locally are dropped
                // once a response succeeds.
                backend.save((0 until items.length())
                        .map { items.getJSONObject(it) }
                        .map {
                            // A missing "url" or "color" key throws JSONException before save
                            // runs, which leaves the old list untouched.
                            ConverterTexture.to(it.getString("url"),
                                    formatter.color(it.getString("color"), 1.0))
                        }
                )
            }
        } catch (e: RetrofitError) {
            //ignore
        } catch (e: JSONException) {
            //ignore
        }
    }

}
