/*
 * Serializable link review record; every field except id has a default, so absent keys still
 * decode.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class LinkReview(
    val id: String,
    val match: String = "",
    val status: String = "pending",
    val user: ReviewUser = ReviewUser(),
    val member: ReviewMember = ReviewMember(),
    val createdAt: Long = 0L,
)
