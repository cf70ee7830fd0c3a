package com.velnerio.desktop.update

import com.velnerio.desktop.DesktopBuildInfo
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import java.io.File
import java.nio.charset.Charset
import java.security.Signature
import java.text.Collator
import java.util.Locale
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * `--update-selftest <file>` runs the update check, records the environment the updater depends
 * on and the state it reached as `key=value` lines in the file, and exits.
 *
 * `--update-selftest <file> --install` also installs a ready update; if the installer asks the
 * app to quit, that is recorded as "msiexec started, quitting".
 */
object UpdateSelfTest {

    fun run(args: Array<String>, buildInfo: DesktopBuildInfo, paths: DesktopPaths, log: DesktopLog) {
        val i = args.indexOf("--update-selftest")
        // The path must follow the flag and not be another flag; otherwise usage goes to stderr
        // and the process exits with code 2.
        val report = args.getOrNull(i + 1)?.takeIf { !it.startsWith("--") }
            ?: run { System.err.println("usage: --update-selftest <report file> [--install]"); exitProcess(2) }
        val install = "--install" in args
        val file = File(report)
        val lines = mutableListOf<String>()
        // The whole report is rewritten after every line, so whatever was gathered survives a crash.
        fun say(key: String, value: Any?) {
            lines += "$key=$value"
            file.parentFile?.mkdirs(); file.writeText(lines.joinToString("\n", postfix = "\n"))
        }

        say("version", buildInfo.version)
        say("server", buildInfo.serverUrl)
        say("appPath", UpdateSetup.appPath())
        say("javaHome", System.getProperty("java.home"))
        // A missing Ed25519 algorithm is recorded with its exception type instead of ending the
        // test.
        say("ed25519", runCatching { Signature.getInstance("Ed25519").provider.name }.getOrElse { "MISSING ${it.javaClass.simpleName}" })
        say("updateKey", if (UpdateKey.fromResource() != null) "loaded" else "MISSING")
        say("ms949", Charset.isSupported("MS949"))
        // True only when a Korean collator is available and it orders the first sample before the
        // second.
        say("koreanCollator", Collator.getAvailableLocales().any { it.language == "ko" }.let { ok ->
            ok && Collator.getInstance(Locale.KOREAN).compare("가", "나") < 0
        })
        say("tlsProtocols", runCatching {
            javax.net.ssl.SSLContext.getDefault().supportedSSLParameters.protocols.joinToString(",")
        }.getOrElse { "ERROR" })

        var quit = false
        // Arguments for the restarted copy: it reports into a separate "<report>.after" file.
        val restartArgs = """--update-selftest "${file.absolutePath}.after""""
        runBlocking {
            val model = UpdateSetup.create(buildInfo, paths, log, this, onQuit = { quit = true }, restartArgs = restartArgs)
            // With no model the report still gets a check line, and the process exits with code 0.
            if (model == null) { say("check", "updater off"); return@runBlocking }
            model.reportStartup()
            say("startup", model.state.value)
            val check = model.check()
            say("check", check)
            say("state", model.state.value)
            if (install && model.state.value is UpdateUi.Ready) {
                model.updateNow()?.join()
                // quit is set only through the onQuit callback, so it is read after join to tell a
                // launched installer from an install that ended in some other state.
                say("install", if (quit) "msiexec started, quitting" else model.state.value)
            }
        }
        // Reached on every path after the checks, so the exit code is 0 whatever the update state.
        exitProcess(0)
    }
}
