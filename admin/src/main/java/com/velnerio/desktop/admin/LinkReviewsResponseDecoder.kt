package com.velnerio.desktop.admin

import com.velnerio.core.server.serverClientJson

/** Decodes a body into [LinkReviewsEnvelope] with the shared server client json config. */
object LinkReviewsResponseDecoder : (String) -> LinkReviewsEnvelope {
    /**
     * Malformed JSON or a body not matching LinkReviewsEnvelope throws instead of returning.
     */
    override fun invoke(body: String) = serverClientJson.decodeFromString<LinkReviewsEnvelope>(body)
}
