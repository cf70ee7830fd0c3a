package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

/**
 * Envelope wrapping a single member ({"member": {...}}).
 */
@Serializable
internal data class MemberEnvelope(val member: DeskMember)
