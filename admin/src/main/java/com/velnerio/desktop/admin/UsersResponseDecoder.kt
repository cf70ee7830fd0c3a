package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [UsersEnvelope] with the shared server client json config. */
object UsersResponseDecoder : (String) -> UsersEnvelope {
    /**
     * Malformed JSON or a body not matching UsersEnvelope throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<UsersEnvelope>(body)
}
