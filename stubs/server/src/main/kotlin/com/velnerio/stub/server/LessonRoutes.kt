package com.velnerio.stub.server

/** The stand-in's lesson endpoints (see StandInServer.kt). */
fun Router.lessonRoutes() {
}
