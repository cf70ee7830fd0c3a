package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [UserEnvelope] with the shared server client json config. */
object SaveUserResponseDecoder : (String) -> UserEnvelope {
    /**
     * Malformed JSON or a body not matching UserEnvelope throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<UserEnvelope>(body)
}
