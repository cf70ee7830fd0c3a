package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

/** Serializable wrapper around a list of desk bookings. */
@Serializable
data class BookingList(val items: List<DeskBooking> = emptyList())
