package com.velnerio.desktop.update

import java.io.File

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
