package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [ProsEnvelope] with the shared server client json config. */
object ProsResponseDecoder : (String) -> ProsEnvelope {
    /**
     * Malformed JSON or a body not matching ProsEnvelope throws.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<ProsEnvelope>(body)
}
