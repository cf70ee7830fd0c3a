/*
 * Wraps link reviews under an items key; absent items decode as empty.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class LinkReviewsEnvelope(val items: List<LinkReview> = emptyList())
