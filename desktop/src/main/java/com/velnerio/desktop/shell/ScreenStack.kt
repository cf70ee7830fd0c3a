package com.velnerio.desktop.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 화면 스택 — 맨 위에 있는 화면이 표시된다. */
class ScreenStack<T : Any>(first: T) {
    private val _screens = MutableStateFlow(listOf(first))
    val screens: StateFlow<List<T>> = _screens.asStateFlow()
    /**
     * The list is never empty: it starts with one screen, pop keeps the last one, and reset leaves
     * one, so last() cannot throw.
     */
    val top: T get() = _screens.value.last()

    /** 맨 위와 같은 화면이면 다시 쌓지 않는다. */
    fun push(screen: T) = _screens.update { if (it.lastOrNull() == screen) it else it + screen }
    /** 최상단만 제거. 제거했으면 true, 남은 화면이 하나뿐이면 false. */
    fun pop(): Boolean = if (_screens.value.size > 1) {
        _screens.update { it.dropLast(1) }
        true
    } else {
        false
    }

    /**
     * This discards all history, so pop returns false until another screen is pushed.
     */
    fun reset(screen: T) = _screens.update { listOf(screen) }
}
