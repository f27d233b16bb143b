/*
 * Returns the named member only when it is a JSON array, otherwise null.
 */
package com.tallavex.genie.helpers

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun JsonObject.getArray(key: String): JsonArray? {
    val el = get(key) ?: return null
    return if (el.isJsonArray) el.asJsonArray else null
}
