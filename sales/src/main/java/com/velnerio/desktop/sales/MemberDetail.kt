package com.velnerio.desktop.sales

/**
 * Full member context: the member plus its contracts and lessons, each
 * section with an optional message ([contractsError]/[lessonsNote]).
 */
data class MemberDetail(
    val member: DeskMember,
    val contracts: List<DeskContract>?,
    val contractsError: String? = null,
    val lessons: List<DeskBooking>? = null,
    val lessonsNote: String? = null,
)
