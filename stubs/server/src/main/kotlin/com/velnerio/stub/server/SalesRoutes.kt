package com.velnerio.stub.server

/** The stand-in's sales endpoints (see StandInServer.kt). */
fun Router.salesRoutes() {
}
