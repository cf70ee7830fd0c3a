package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 빈 요청 본문 `{}`. */
@Serializable
class EmptyBody
