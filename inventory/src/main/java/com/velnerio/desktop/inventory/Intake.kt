package com.velnerio.desktop.inventory

/** How a product enters the inventory. */
enum class Intake { IMPORT, SCAN }
