package com.velnerio.desktop.update

import java.io.IOException

/** Starts an external process with the given command and environment. */
interface ProcessStarter {
    /**
     * Failure to launch surfaces as IOException.
     */
    @Throws(IOException::class)
    fun start(command: List<String>, environment: Map<String, String>)
}
