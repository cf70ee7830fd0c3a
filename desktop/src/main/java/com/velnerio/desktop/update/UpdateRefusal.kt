package com.velnerio.desktop.update

/** Why an update is refused. */
enum class UpdateRefusal { BAD_SIGNATURE, BAD_MANIFEST, NOT_NEWER, BLOCKED }
