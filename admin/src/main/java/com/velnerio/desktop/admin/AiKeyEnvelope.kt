package com.velnerio.desktop.admin

import com.velnerio.core.server.model.AiKeyInfo
import kotlinx.serialization.Serializable

/** Обёртка `{ "key": AiKeyInfo }`. */
@Serializable
data class AiKeyEnvelope(val key: AiKeyInfo = AiKeyInfo())
