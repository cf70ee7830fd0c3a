package com.velnerio.desktop.admin

/** 둘 중 하나: [Left]는 문제(안내 문구), [Right]는 결과. */
sealed interface Either<out L, out R> {
    /**
     * Nothing in the unused slot lets a Left or Right fit any Either type.
     */
    data class Left<out L>(val value: L) : Either<L, Nothing>
    data class Right<out R>(val value: R) : Either<Nothing, R>
}
