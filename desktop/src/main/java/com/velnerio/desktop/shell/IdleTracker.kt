package com.velnerio.desktop.shell

import java.awt.AWTEvent
import java.awt.Toolkit

/**
 * 마지막 입력 시각 — 자동 잠금이 이걸로 쉬는 시간을 잰다.
 *
 * [install] 은 창이 생기기 전에 한 번 불려, 앱 전체의 키·마우스 입력마다 [touch] 한다.
 */
class IdleTracker(private val now: () -> Long = System::currentTimeMillis) {
    /**
     * touch runs on the AWT event thread while isIdle can run on another thread, so the write must
     * be visible across threads.
     */
    @Volatile
    private var last: Long = now()

    fun install() {
        Toolkit.getDefaultToolkit().addAWTEventListener(
            { touch() },
            AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK,
        )
    }

    /**
     * Example: isIdle(5) becomes true once 300 000 ms pass with no touch.
     */
    fun touch() {
        last = now()
    }

    /** 마지막 입력에서 [minutes] 분 이상 지났으면 true. */
    fun isIdle(minutes: Int): Boolean = now() - last >= minutes * 60_000L
}
