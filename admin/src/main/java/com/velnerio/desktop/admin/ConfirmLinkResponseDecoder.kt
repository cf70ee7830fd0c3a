package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson
import kotlinx.serialization.json.JsonObject

/** Decodes a body into [JsonObject] with the shared server client json config. */
object ConfirmLinkResponseDecoder : (String) -> JsonObject {
    /**
     * Throws on malformed JSON, and also when the top-level value is not an object.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<JsonObject>(body)
}
