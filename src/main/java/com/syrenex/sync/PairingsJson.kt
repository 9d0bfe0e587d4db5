/*
 * Converts pairings to and from a JSON array of objects, storing each key as Base64 text. read
 * fails as a whole: one bad entry empties the entire result instead of being skipped.
 */
package com.syrenex.sync

import com.syrenex.sys.decodeBase64
import com.syrenex.sys.encodeBase64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object PairingsJson {
    /**
     * Any Exception, such as bad JSON, a non-array root or a missing or non-numeric field, makes
     * this return an empty list.
     */
    fun read(text: String): List<Pairing> = try {
        Json.parseToJsonElement(text).jsonArray.map {
            val obj = it.jsonObject
            // A missing or non-boolean waits value defaults to false, so entries without it still
            // load.
            Pairing(
                obj.value("id"), decodeBase64(obj.value("key")), obj.value("peerName"),
                obj.getValue("pairedAt").jsonPrimitive.long, obj["waits"]?.jsonPrimitive?.booleanOrNull ?: false
            )
        }
    } catch (_: Exception) { emptyList() }

    fun write(pairings: List<Pairing>): String =
        buildJsonArray {
            pairings.forEach {
                addJsonObject {
                    put("id", it.id)
                    // Encoded here so that read can restore the same bytes with decodeBase64.
                    put("key", encodeBase64(it.key))
                    put("peerName", it.peerName)
                    put("pairedAt", it.pairedAt)
                    put("waits", it.waits)
                }
            }
        }.toString()

    /**
     * Throws if the key is absent, which read turns into an empty list.
     */
    private fun JsonObject.value(key: String): String = getValue(key).jsonPrimitive.content
}
