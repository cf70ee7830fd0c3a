package com.velnerio.stub.server

/** The stand-in's admin endpoints (see StandInServer.kt). */
fun Router.adminRoutes() {
}
