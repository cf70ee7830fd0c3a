/*
 * Wraps a serializable list of login devices, empty when the field is absent.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.LoginDevice
import kotlinx.serialization.Serializable

@Serializable data class DevicesEnvelope(val devices: List<LoginDevice> = emptyList())
