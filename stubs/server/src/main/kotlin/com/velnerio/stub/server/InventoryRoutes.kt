package com.velnerio.stub.server

/** The stand-in's inventory endpoints (see StandInServer.kt). */
fun Router.inventoryRoutes() {
}
