package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [TempPasswordAnswer] with the shared server client json config. */
object TempPasswordResponseDecoder : (String) -> TempPasswordAnswer {
    /**
     * Malformed JSON or a body not matching TempPasswordAnswer throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<TempPasswordAnswer>(body)
}
