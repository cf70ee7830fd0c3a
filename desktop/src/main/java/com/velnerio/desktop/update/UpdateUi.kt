/*
 * Sealed set of update display states, from hidden through download progress, ready file,
 * installing, to failure or finished version; a `when` over it must cover every case.
 */
package com.velnerio.desktop.update

import java.io.File

sealed interface UpdateUi {
    data object Hidden : UpdateUi
    data class Downloading(val version: AppVersion, val done: Long, val total: Long) : UpdateUi
    data class Ready(val release: UpdateRelease, val version: AppVersion, val required: Boolean, val file: File) : UpdateUi
    data class Installing(val version: AppVersion) : UpdateUi
    /**
     * Callers that don't pass `required` get false.
     */
    data class Failed(val message: String, val retryable: Boolean, val required: Boolean = false) : UpdateUi
    data class Updated(val version: String) : UpdateUi
}
