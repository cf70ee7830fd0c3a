package com.velnerio.core.server

/** What a server call gives: the value, or the error to show. */
sealed interface ServerResult<out T> {
    /**
     * Ok(Unit) is the answer of calls that have no value to read.
     */
    data class Ok<out T>(val value: T) : ServerResult<T>

    /** Not generic, so one error can be handed on as the result of any other call. */
    data class Err(val error: ServerError) : ServerResult<Nothing>
}

/**
 * NETWORK means no HTTP answer came, so httpStatus is null. Every other code comes from ofStatus.
 */
enum class ServerErrorCode { NETWORK, BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, CONFLICT, SERVER, UNKNOWN }

/**
 * A failed call. [message] is a Korean line shown to people as it is; [reason] is the server's
 * machine code (e.g. `pc_not_allowed`), [httpStatus] null when no answer came. [endsSession] is set
 * when the call ended the sign-in (the token could not be renewed).
 */
data class ServerError(
    val code: ServerErrorCode,
    val message: String,
    val reason: String? = null,
    val httpStatus: Int? = null,
    val endsSession: Boolean = false,
) {
    /** Someone else changed the record first (409). */
    fun isVersionConflict(): Boolean = code == ServerErrorCode.CONFLICT

    companion object {
        /**
         * Both are shown to people as they are.
         */
        const val NETWORK_MESSAGE = "서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요."
        const val UNREADABLE_MESSAGE = "서버의 답을 읽지 못했어요. 잠시 뒤 다시 해 주세요."

        fun network(): ServerError = ServerError(ServerErrorCode.NETWORK, NETWORK_MESSAGE)

        /** The error of an HTTP answer [status]; [reason] and [message] come from its body when it has them. */
        fun ofStatus(status: Int, reason: String?, message: String?): ServerError {
            // 422 counts with 400. Any status not listed, including 1xx, 3xx and other 4xx, is
            // UNKNOWN.
            val code = when (status) {
                400, 422 -> ServerErrorCode.BAD_REQUEST
                401 -> ServerErrorCode.UNAUTHORIZED
                403 -> ServerErrorCode.FORBIDDEN
                404 -> ServerErrorCode.NOT_FOUND
                409 -> ServerErrorCode.CONFLICT
                in 500..599 -> ServerErrorCode.SERVER
                else -> ServerErrorCode.UNKNOWN
            }
            // A blank server message counts as none. Example: 418 with no message gives UNKNOWN
            // and the else line carrying 418.
            val text = message?.takeIf { it.isNotBlank() } ?: when (code) {
                ServerErrorCode.UNAUTHORIZED -> "다시 로그인해 주세요."
                ServerErrorCode.FORBIDDEN -> "권한이 없어요."
                ServerErrorCode.NOT_FOUND -> "찾을 수 없어요."
                ServerErrorCode.CONFLICT -> "다른 곳에서 먼저 바뀌었어요. 새로 불러와 주세요."
                ServerErrorCode.SERVER -> "서버에서 문제가 생겼어요. 잠시 뒤 다시 해 주세요."
                else -> "요청을 처리하지 못했어요. (코드 $status)"
            }
            // endsSession stays false here; only SessionManager sets it.
            return ServerError(code, text, reason, status)
        }
    }
}
