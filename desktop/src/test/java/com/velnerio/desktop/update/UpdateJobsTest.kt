/*
 * Tests the self-update against a StandInServer that takes a free port and serves a temporary
 * releases folder. publish writes an installer and its release.json there, the server signs a
 * manifest for it, and the model from UpdateSetup.create checks, downloads into paths.updatesDir
 * and verifies. Several tests fetch the manifest first and then change the served files, keeping
 * their time stamps, to cover resume, a bad signature and a failed download. The last test runs
 * the program in separate JVM processes and reads the report files they write.
 */
package com.velnerio.desktop.update

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnerio.desktop.DesktopBuildInfo
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import com.velnerio.stub.server.ServerSettings
import com.velnerio.stub.server.StandInServer
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The self-update as UpdateSetup builds it, against the stand-in server, which signs its manifest
 * with the project's key file (stubs/server/update-signing.key) and serves the releases folder.
 */
class UpdateJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val ui = createComposeRule()

    /**
     * Lazy, so the folders are made only once the TemporaryFolder rule has set up its root inside
     * a test.
     */
    private val releases by lazy { tmp.newFolder("releases") }
    private val paths by lazy { DesktopPaths(local = tmp.newFolder("local"), roaming = tmp.newFolder("roaming")) }
    private val server by lazy { StandInServer(ServerSettings(port = 0, dataDir = tmp.newFolder("data"), releasesDir = releases)) }
    /**
     * Port 0 lets the server choose a free port; start() returns it, and the first read of url
     * starts the server.
     */
    private val url by lazy { "http://127.0.0.1:${server.start()}" }

    @After
    fun stop() = server.stop()

    /** Puts an installer and its release.json in the releases folder; returns the installer bytes. */
    private fun publish(version: String, size: Int = 200_000, vararg extra: Pair<String, JsonElement>): ByteArray {
        // Seeding with the version's hash gives the same bytes for a version in every run.
        val bytes = Random(version.hashCode()).nextBytes(size)
        File(releases, "VelneRio-$version.msi").writeBytes(bytes)
        // release.json is overwritten on each publish, so it always describes the latest version,
        // plus any extra fields.
        File(releases, "release.json").writeText(JsonObject(mapOf("version" to JsonPrimitive(version)) + extra).toString())
        return bytes
    }

    /**
     * !! fails the test at once if UpdateSetup.create returns null.
     */
    private fun model(scope: CoroutineScope, version: String = "1.0.0", onQuit: () -> Unit = {}) =
        UpdateSetup.create(DesktopBuildInfo(url, version), paths, DesktopLog(null), scope, onQuit)!!

    @Test
    fun `a newer release is offered after it is downloaded and verified, and a launch that cannot start keeps the program`() = runBlocking {
        val bytes = publish("1.1.0")
        var quit = false
        val model = model(this) { quit = true }
        val check = assertIs<ManifestCheck.Available>(model.check())
        assertFalse(check.required)
        // check() downloads before it returns: the state is already Ready, with the file in
        // updatesDir.
        val ready = assertIs<UpdateUi.Ready>(model.state.value)
        assertEquals(File(paths.updatesDir, "VelneRio-1.1.0.msi"), ready.file)
        assertContentEquals(bytes, ready.file.readBytes())
        assertEquals(FileCheck.OK, verifyFile(ready.file, ready.release))

        // Here cmd.exe and the NUL device are missing: the installer does not start, the program stays,
        // and no unfinished update is reported at the next start.
        model.updateNow()!!.join()
        assertEquals(UpdateUi.Failed("업데이트를 시작하지 못했어요. 지금 버전 그대로 쓸 수 있어요.", retryable = true), model.state.value)
        assertFalse(quit)
        // A failed launch leaves no update-state.json behind.
        assertFalse(File(paths.updatesDir, "update-state.json").exists())
    }

    @Test
    fun `an interrupted download resumes after the part already on disk`() = runBlocking {
        val bytes = publish("1.1.0")
        URL("$url/api/v1/desktop/stable/manifest.json").readBytes() // the server signs the manifest now
        // The first 80 000 original bytes sit in a .part file where the download would resume.
        File(paths.updatesDir.apply { mkdirs() }, "VelneRio-1.1.0.msi.part").writeBytes(bytes.copyOf(80_000))
        // The served file's first 80 000 bytes now differ (same time stamp, so the manifest stands):
        // only a download that fetches the rest after the part ends with the signed file.
        val msi = File(releases, "VelneRio-1.1.0.msi")
        val stamp = msi.lastModified()
        // Only the first 80 000 served bytes become zeros; the rest is unchanged.
        msi.writeBytes(ByteArray(80_000) + bytes.copyOfRange(80_000, bytes.size))
        msi.setLastModified(stamp)

        val model = model(this)
        assertIs<ManifestCheck.Available>(model.check())
        val ready = assertIs<UpdateUi.Ready>(model.state.value)
        // The result matches the original bytes only if the zeroed start came from the .part file;
        // the .part file is gone afterwards.
        assertContentEquals(bytes, ready.file.readBytes())
        assertFalse(File(paths.updatesDir, "VelneRio-1.1.0.msi.part").exists())
    }

    @Test
    fun `a manifest that does not match its signature is refused and nothing is downloaded`() = runBlocking {
        publish("1.1.0")
        val manifest = File(releases, "manifest.json")
        URL("$url/api/v1/desktop/stable/manifest.json").readBytes()
        // The mandatory flag is flipped after signing, so the manifest text no longer matches its
        // signature.
        manifest.writeText(manifest.readText().replace("\"mandatory\":false", "\"mandatory\":true"))

        val model = model(this)
        assertEquals(ManifestCheck.Refused(UpdateRefusal.BAD_SIGNATURE, "signature"), model.check())
        assertEquals(UpdateUi.Hidden, model.state.value)
        // No file was written, so updatesDir is either absent (listFiles gives null) or empty.
        assertTrue(paths.updatesDir.listFiles().isNullOrEmpty())
    }

    @Test
    fun `a mandatory release, or one above the running version's support, is required and cannot be put off`() = runBlocking {
        // mandatory set to true in release.json makes the release required.
        publish("1.1.0", 50_000, "mandatory" to JsonPrimitive(true))
        val model = model(this)
        assertTrue(assertIs<ManifestCheck.Available>(model.check()).required)
        // later() can't put off a required release: the state is still Ready and required.
        model.later()
        assertTrue(assertIs<UpdateUi.Ready>(model.state.value).required)
        // Its card covers the window: a click on the screen under it does nothing, its own buttons work.
        var under = 0
        var exited = false
        // UpdateBlocker is drawn over a clickable text; its second lambda is called by the quit
        // button.
        ui.setContent { Box { Text("재고", Modifier.clickable { under++ }); UpdateBlocker(model) { exited = true } } }
        ui.onNodeWithText("재고").performClick()
        ui.onNodeWithText("프로그램 끄기").performClick()
        assertEquals(0 to true, under to exited)

        // The running 1.0.0 is below minSupported 1.1.0, so this release is required though not
        // flagged mandatory.
        publish("1.2.0", 50_000, "minSupported" to JsonPrimitive("1.1.0"))
        // A required download that fails shows the blocking failure (retry or quit).
        val msi = File(releases, "VelneRio-1.2.0.msi")
        URL("$url/api/v1/desktop/stable/manifest.json").readBytes()
        val stamp = msi.lastModified()
        // The installer is zeroed after its manifest was signed, with the time stamp kept, so the
        // download can't match.
        msi.writeBytes(ByteArray(50_000))
        msi.setLastModified(stamp)
        val below = model(this)
        assertTrue(assertIs<ManifestCheck.Available>(below.check()).required)
        val failed = assertIs<UpdateUi.Failed>(below.state.value)
        assertTrue(failed.required && failed.retryable)
    }

    /**
     * `--update-selftest <report> --install` in a program of its own: it checks, downloads, starts
     * the installer and quits; the cmd.exe stand-in (stubs/msiexec, on PATH) waits for it, "installs"
     * and restarts the launcher, whose copy (now 1.1.0) reports the finished update into <report>.after.
     */
    @Test
    fun `the self-test reports the check, installs, and the restarted copy reports the update`() {
        publish("1.1.0")
        // The child processes use this test's Java and class path.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classPath = System.getProperty("java.class.path")
        fun program(version: String, jvmArg: String = ""): String {
            val props = tmp.newFolder("props-$version")
            // Each version gets its own properties file, placed first on the class path, which
            // gives the program its server URL and version.
            File(props, "flex-desktop.properties").writeText("serverUrl=$url\nversion=$version\n")
            return "\"$java\" -Djava.awt.headless=true $jvmArg -cp \"$props${File.pathSeparator}$classPath\" com.velnerio.desktop.MainKt"
        }
        val launcher = File(tmp.root, "launcher.sh")
        // launcher.sh starts the 1.1.0 program with whatever arguments it gets; the 1.0.0 program
        // is pointed at it through jpackage.app-path, so the restart after installing runs 1.1.0.
        launcher.writeText("#!/bin/sh\nexec ${program("1.1.0")} \"\$@\"\n")
        launcher.setExecutable(true)
        val report = File(tmp.root, "report.txt")
        val first = ProcessBuilder("/bin/sh", "-c",
            "exec ${program("1.0.0", "-Djpackage.app-path=\"$launcher\"")} --update-selftest \"$report\" --install")
            .directory(tmp.newFolder("work").also { File(it, "NUL").createNewFile() }) // stands in for Windows' NUL device
            .redirectErrorStream(true).redirectOutput(File(tmp.root, "first.out"))
        // LOCALAPPDATA and APPDATA point into the temporary folder, so the update files land under
        // appdata/VelneRio.
        val appData = File(tmp.root, "appdata")
        first.environment().putAll(mapOf(
            "LOCALAPPDATA" to appData.path, "APPDATA" to appData.path,
            "PATH" to File("stubs/msiexec").absolutePath + File.pathSeparator + System.getenv("PATH"),
        ))
        val process = first.start()
        // The first program has up to 180 seconds to check, download, start the installer and exit
        // with 0.
        assertTrue(process.waitFor(180, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue())
        val lines = report.readLines()
        assertTrue("version=1.0.0" in lines && "updateKey=loaded" in lines, lines.toString())
        assertTrue(lines.any { it.startsWith("check=Available(") } && lines.any { it.startsWith("state=Ready(") }, lines.toString())
        // The install line is the last one written, just before the program quits.
        assertEquals("install=msiexec started, quitting", lines.last())

        val after = File("$report.after")
        val deadline = System.currentTimeMillis() + 180_000
        // The restarted copy runs on its own, so the test polls every half second, for up to 180
        // seconds, until it has written a state= line.
        while (after.readLinesOrNone().none { it.startsWith("state=") } && System.currentTimeMillis() < deadline) Thread.sleep(500)
        val afterLines = after.readLinesOrNone()
        // The restarted copy is 1.1.0, finds the finished update at startup and sees nothing
        // newer.
        assertTrue("version=1.1.0" in afterLines && "startup=Updated(version=1.1.0)" in afterLines, afterLines.toString())
        assertTrue("check=UpToDate" in afterLines, afterLines.toString())
        // The installer and update.cmd are gone from the updates folder afterwards.
        assertFalse(File(appData, "VelneRio/updates").list().orEmpty().any { it.startsWith("VelneRio-") || it == "update.cmd" })
    }

    /**
     * Empty until the file exists, so polling can begin before the restarted copy writes anything.
     */
    private fun File.readLinesOrNone(): List<String> = if (isFile) readLines() else emptyList()
}
