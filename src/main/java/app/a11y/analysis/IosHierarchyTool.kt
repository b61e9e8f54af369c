package app.a11y.analysis

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.PrivateFiles
import ge.devtool.app.util.ProcessException
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException
import kotlin.time.Duration.Companion.minutes

/**
 * The Swift tool that prints an iOS Simulator's accessibility tree as JSON. Its source ships as a
 * resource and is built once on this Mac with `xcrun swiftc`.
 */
object IosHierarchyTool {
    private const val SOURCE_RESOURCE = "/ios-hierarchy-dump.swift"

    fun toolFile(): File = File(AppPaths.toolsDir(), "ios-hierarchy-dump")

    /** True when the tool is ready, built now or before. */
    fun compile(): Boolean {
        val tool = toolFile()
        // An existing file counts as built, so a changed source resource is not rebuilt until the
        // tool file is deleted.
        if (tool.exists()) return true
        val source = File(tool.parentFile, "ios-hierarchy-dump.swift")
        return try {
            PrivateFiles.ensureDirectory(tool.parentFile)
            PrivateFiles.writeText(source, javaClass.getResource(SOURCE_RESOURCE)!!.readText())
            // A non-zero exit from swiftc throws ProcessException. The tool file is still checked
            // afterwards, because a zero exit alone is not taken as proof.
            ProcessRunner.runBlocking(listOf("xcrun", "swiftc", "-O", "-o", tool.absolutePath, source.absolutePath), timeout = 3.minutes)
            tool.exists()
        } catch (e: ProcessException) {
            AppLogger.w("IosHierarchyTool", "Couldn't build the iOS hierarchy tool", e)
            false
        } catch (e: IOException) {
            AppLogger.w("IosHierarchyTool", "Couldn't write the iOS hierarchy tool", e)
            false
        }
    }
}
