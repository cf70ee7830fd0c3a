package com.velnerio.desktop.update

import java.io.File

/**
 * 데스크톱의 [ProcessStarter]. 평범한 `ProcessBuilder` 호출이다.
 *
 * stdout과 stderr는 [ProcessBuilder.Redirect.DISCARD]로 버리고, stdin은 `NUL`에
 * 붙여 분리된 런처가 부모의 입출력 핸들을 물려받지 않게 한다.
 */
internal object DetachedProcessStarter : ProcessStarter {
    override fun start(command: List<String>, environment: Map<String, String>) {
        val builder = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectInput(ProcessBuilder.Redirect.from(File("NUL")))
        // Given entries override the inherited environment of this process.
        builder.environment().putAll(environment)
        // The process is neither awaited nor kept.
        builder.start()
    }
}
