package com.velnerio.desktop.update

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.serialization.json.Json

/**
 * Hands the verified MSI to msiexec through `update.cmd`: the script waits for this program to
 * exit, installs, writes msiexec's exit code to the result file and starts the program again.
 * [checkStartupUpdate] reads `update-state.json` and the result at the next start.
 */
class UpdateInstaller(private val dir: File, private val starter: ProcessStarter = DetachedProcessStarter) {
    @Throws(IOException::class)
    fun launch(msi: File, running: AppVersion, target: AppVersion, appPath: String?, restartArgs: String) {
        dir.mkdirs()
        val log = File(dir, "msiexec-$target.log")
        val result = File(dir, "msiexec-$target.result")
        val state = UpdateState(running.toString(), target.toString(), System.currentTimeMillis(), msi.absolutePath, log.absolutePath, result.absolutePath)
        val stateFile = File(dir, "update-state.json")
        stateFile.writeText(json.encodeToString(UpdateState.serializer(), state))
        val script = File(dir, "update.cmd")
        // cmd.exe reads a script in the console code page, so paths under a Korean user name are written in MS949.
        script.writeText(
            buildString {
                append("@echo off\r\n")
                val pid = ProcessHandle.current().pid()
                append(":wait\r\n")
                append("tasklist /fi \"PID eq $pid\" | find \"$pid\" >NUL && (ping -n 2 127.0.0.1 >NUL & goto wait)\r\n")
                append("msiexec /i \"${msi.absolutePath}\" /passive /norestart /l*v \"${log.absolutePath}\"\r\n")
                append(">\"${result.absolutePath}\" echo %ERRORLEVEL%\r\n")
                if (appPath != null) append("start \"\" \"$appPath\" $restartArgs\r\n")
            },
            Charset.forName("MS949"),
        )
        try {
            starter.start(listOf("cmd.exe", "/c", script.absolutePath), emptyMap())
        } catch (e: IOException) {
            // Nothing was started, so the next start must not report an unfinished update.
            stateFile.delete()
            throw e
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

fun checkStartupUpdate(dir: File, running: AppVersion): StartupUpdate {
    val state = File(dir, "update-state.json").takeIf { it.isFile } ?: return StartupUpdate.None
    val update = try {
        UpdateInstaller.json.decodeFromString(UpdateState.serializer(), state.readText())
    } catch (e: Exception) {
        // An unreadable state file is removed so it is not retried on every start.
        state.delete()
        return StartupUpdate.None
    }
    val resultFile = File(update.result)
    val code = try {
        resultFile.takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
    } catch (e: Exception) {
        null
    }
    // State and result are removed in both outcomes, so each update is reported once.
    state.delete()
    resultFile.delete()
    // Success is judged only by whether the running version equals the target.
    return if (AppVersion.parse(update.to) == running) {
        // Leftover installers, logs and the script are cleaned up only after success.
        dir.listFiles()?.filter {
            it.name.startsWith("VelneRio-") ||
                it.name.startsWith("msiexec-") ||
                it.name == "update.cmd"
        }?.forEach { it.delete() }
        StartupUpdate.Updated(update.to)
    } else {
        StartupUpdate.Failed(update.to, code, update.log)
    }
}
