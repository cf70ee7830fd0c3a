package com.velnerio.stub.server

/** The stand-in's update endpoints (see StandInServer.kt). */
fun Router.updateRoutes(settings: ServerSettings) {
}
