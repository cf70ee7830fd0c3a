package com.velnerio.stub.server

/** The stand-in's auth endpoints (see StandInServer.kt). */
fun Router.authRoutes() {
}
