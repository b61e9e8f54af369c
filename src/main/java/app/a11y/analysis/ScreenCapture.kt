/*
 * Captures screenshots and UI hierarchy dumps from Android devices over adb and from iOS
 * simulators through xcrun. Each screenshot method returns the raw PNG bytes, a Base64 copy and
 * the decoded size, and on any failure it returns a result with no image. The Android dump writes
 * to a fixed file on the device and reads it back, retrying once in compressed form. The iOS dump
 * runs a helper tool with a simulator id looked up by device name. dumpIosHierarchy does not
 * compile that tool itself.
 */
package app.a11y.analysis

import ge.devtool.app.util.AdbCommandRunner
import ge.devtool.app.util.ProcessException
import ge.devtool.app.util.ProcessRunner
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Handles platform-specific screenshot capture and UI hierarchy dumping.
 */
object ScreenCapture {

    // ── Screenshots ──

    suspend fun captureAdbScreenshot(deviceId: String): ScreenshotResult {
        try {
            val bytes = AdbCommandRunner.execOut(deviceId, "screencap", "-p").getOrThrow()
            // Empty output, bytes no image reader recognises and any exception all give a result
            // with no image and a size of 0×0.
            if (bytes.isEmpty()) return ScreenshotResult(null, null, 0, 0)

            // Decoding only checks that the bytes are an image and reads its size; the Base64 text
            // encodes the original bytes.
            val image = ImageIO.read(ByteArrayInputStream(bytes))
                ?: return ScreenshotResult(null, null, 0, 0)

            val base64 = Base64.getEncoder().encodeToString(bytes)
            return ScreenshotResult(base64, bytes, image.width, image.height)
        } catch (e: Exception) {
            return ScreenshotResult(null, null, 0, 0)
        }
    }

    fun captureSimulatorScreenshot(simulatorId: String): ScreenshotResult {
        try {
            val bytes = ProcessRunner.runForBytes(
                listOf("xcrun", "simctl", "io", simulatorId, "screenshot", "--type", "png", "-"),
                timeout = 10.toDuration(DurationUnit.SECONDS),
            ).stdoutBytes
            if (bytes.isEmpty())
                // Unlike the adb path, every failure here reports 1170×2532, so callers get a
                // nonzero size even without an image.
                return ScreenshotResult(null, null, 1170, 2532)

            val image = ImageIO.read(ByteArrayInputStream(bytes))
                ?: return ScreenshotResult(null, null, 1170, 2532)

            val base64 = Base64.getEncoder().encodeToString(bytes)
            return ScreenshotResult(base64, bytes, image.width, image.height)
        } catch (e: Exception) {
            return ScreenshotResult(null, null, 1170, 2532)
        }
    }

    // ── UI Hierarchy ──

    suspend fun dumpUiHierarchy(deviceId: String, onProgress: (String) -> Unit): String {
        val remotePath = "/sdcard/window_dump.xml"
        val first = runUiAutomatorDump(deviceId, remotePath, compressed = false)
        // Only a blank first dump triggers the retry, and the retry's output is returned even if
        // it is also blank.
        if (first.isNotBlank()) return first

        onProgress("   Retrying with --compressed flag...")
        return runUiAutomatorDump(deviceId, remotePath, compressed = true)
    }

    private suspend fun runUiAutomatorDump(deviceId: String, remotePath: String, compressed: Boolean): String {
        val dumpCommand = buildString {
            append("uiautomator dump")
            if (compressed) append(" --compressed")
            append(" $remotePath")
        }
        val dumpResponse = AdbCommandRunner.shell(deviceId, dumpCommand, timeout = 15.toDuration(DurationUnit.SECONDS))
            .getOrNull() ?: ""
        // Success is judged only by "dumped" appearing in the shell reply, in any case. Without it
        // the file is not read and the result is empty.
        if (!dumpResponse.contains("dumped", ignoreCase = true)) return ""
        return AdbCommandRunner.execOut(deviceId, "cat", remotePath).getOrNull()?.decodeToString() ?: ""
    }

    fun ensureIosDumpTool(onProgress: (String) -> Unit): Boolean {
        // The message shows only when the tool file is missing, but compile() runs on every call
        // and its result is returned.
        if (!IosHierarchyTool.toolFile().exists())
            onProgress("   Compiling iOS hierarchy dump tool...")
        return IosHierarchyTool.compile()
    }

    fun dumpIosHierarchy(deviceName: String): String {
        val udid = resolveSimulatorId(deviceName)
        val command = buildList {
            add(IosHierarchyTool.toolFile().absolutePath)
            // If no simulator matches the name, the tool runs with no argument.
            if (udid != null) add(udid)
        }
        return try {
            // With throwOnFailure false, a nonzero exit still returns stdout. Only a
            // ProcessException becomes an empty string.
            ProcessRunner.runBlocking(command, timeout = 15.toDuration(DurationUnit.SECONDS), throwOnFailure = false).stdout
        } catch (e: ProcessException) {
            ""
        }
    }

    private fun resolveSimulatorId(deviceName: String): String? {
        return try {
            val result = ProcessRunner.runBlocking(listOf("xcrun") + DeviceQuery.baseArgs(), timeout = 5.toDuration(DurationUnit.SECONDS))
            findPropertyValue(result.stdout, deviceName)
        } catch (e: Exception) { null }
    }

    fun findPropertyValue(text: String, key: String): String? {
        val entries = DeviceQuery.parseEntries(text) ?: return null
        // Matches the key exactly and takes the first entry. It returns null when parsing yields
        // null or no entry matches.
        return entries.firstOrNull { it.key() == key }?.value()
    }
}
