/*
 * Declares an internal enum with three values: Down, Next and Stay.
 */
package com.velnerio.desktop.ui.table

internal enum class Move { Down, Next, Stay }
