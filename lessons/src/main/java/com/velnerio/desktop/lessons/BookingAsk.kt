package com.velnerio.desktop.lessons

import com.velnerio.feature.lesson.Booking

/** A pending action on a booking, one kind per action the user can ask for. */
internal sealed interface BookingAsk {
    /**
     * Every variant carries the booking it acts on, so handlers can read it without matching the
     * kind.
     */
    val booking: Booking

    data class Decline(override val booking: Booking) : BookingAsk
    data class Cancel(override val booking: Booking) : BookingAsk
    data class Complete(override val booking: Booking) : BookingAsk
}
