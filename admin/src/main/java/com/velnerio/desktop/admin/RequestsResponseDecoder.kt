package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [RequestsEnvelope] with the shared server client json config. */
object RequestsResponseDecoder : (String) -> RequestsEnvelope {
    /**
     * Malformed JSON or a body not matching RequestsEnvelope throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<RequestsEnvelope>(body)
}
