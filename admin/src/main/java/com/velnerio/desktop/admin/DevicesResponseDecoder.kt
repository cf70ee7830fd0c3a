package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [DevicesEnvelope] with the shared server client json config. */
object DevicesResponseDecoder : (String) -> DevicesEnvelope {
    /**
     * Malformed JSON or a body not matching DevicesEnvelope throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<DevicesEnvelope>(body)
}
