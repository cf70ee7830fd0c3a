package com.velnerio.desktop.admin

/** Ignores the body and yields [Unit]. */
object UnitResponseDecoder : (String) -> Unit {
    /**
     * The body is never read, so empty or non-JSON bodies never fail.
     */
    override fun invoke(body: String) = Unit
}
