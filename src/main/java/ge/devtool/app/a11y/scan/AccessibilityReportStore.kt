/*
 * Stores accessibility scan results on disk as one directory per run, holding a run.json index and
 * a steps folder with one JSON file per step. saveScan writes a step through writeStep, which
 * creates the run index on the first write, and then prunes to the newest 100 runs. Runs are
 * ranked by the latest modification time of their files. Reads go through listRuns and load, which
 * skip files that can't be read or decoded. Writes, deletes and pruning share one lock, and the
 * first listing or pruning of a directory deletes loose JSON files at its top level.
 */
package ge.devtool.app.a11y.scan

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.PrivateFiles
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.a11y.analysis.PersistedStep
import app.a11y.analysis.AccessibilityRunIndex
import app.a11y.analysis.toPersistedResult
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.security.MessageDigest

/** Saves scans incrementally in a private folder. Only the newest 100 runs are kept. */
object AccessibilityReportStore {
    private val reportsDir: File get() = AppPaths.accessibilityReportsDir()
    private val ROOT_UNSAFE_CHARS = Regex("[^a-zA-Z0-9_-]")
    private val lock = Any()
    /**
     * Directories already checked for legacy files, so removeLegacyFiles cleans each absolute path
     * at most once for the life of this object.
     */
    private val knownDirs = mutableSetOf<File>()
    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    fun saveScan(runId: String, stepKey: String, label: String, result: AccessibilityScanResult) {
        writeStep(reportsDir, runId, stepKey, result.toPersistedResult(label, System.currentTimeMillis()))
        pruneRuns(reportsDir, 100)
    }

    fun listReports(): List<File> = listRuns(reportsDir)

    fun listRuns(dir: File): List<File> {
        // Only the legacy cleanup runs under the lock; the listing itself does not.
        synchronized(lock) { removeLegacyFiles(dir) }
        return listRunDirsNewestFirst(dir)
    }

    fun load(runDir: File): AccessibilityRunReport? {
        // A run whose run.json can't be read or decoded yields null, while bad step files are just
        // dropped.
        val run = File(runDir, "run.json").readOrNull(::decodeRun) ?: return null
        val reports = runDir.listStepFiles()
            .mapNotNull { it.readOrNull(::decodeStep) }
            .sortedWith(compareBy({ it.orderKey }, { it.stepKey }))
        return AccessibilityRunReport(run.runId, run.createdAt, reports.associate { it.stepKey to it.result })
    }

    fun removeStep(runDir: File, stepKey: String): Boolean = synchronized(lock) {
        // A step file that is already missing counts as deleted; if no steps remain, the whole run
        // directory is removed and that result is returned instead.
        val deleted = stepFile(runDir, stepKey).let { !it.exists() || it.delete() }
        (deleted && runDir.listStepFiles().isEmpty()).let { if (it) runDir.deleteRecursively() else deleted }
    }

    fun deleteAll(): Int = deleteAllIn(reportsDir)

    /**
     * Returns how many top-level entries were fully removed.
     */
    fun deleteAllIn(dir: File): Int = synchronized(lock) { dir.listFiles().orEmpty().count { it.deleteRecursively() } }

    fun writeStep(
        dir: File,
        runId: String,
        stepKey: String,
        result: PersistedScanResult,
    ): File = synchronized(lock) {
        require(runId.isNotBlank()) { "A saved accessibility step needs a run id" }
        // Each character outside letters, digits, underscore and hyphen becomes "_", so "run 1/a"
        // is stored in "run_1_a".
        val runDir = File(dir, runId.replace(ROOT_UNSAFE_CHARS, "_"))
        val run = File(runDir, "run.json")
        // The index is written once, so createdAt keeps the time of the first saved step.
        if (!run.isFile) {
            PrivateFiles.ensureDirectory(runDir)
            PrivateFiles.writeText(run, json.encodeToString(AccessibilityRunIndex(runId, System.currentTimeMillis())))
        }
        val file = stepFile(runDir, stepKey)
        PrivateFiles.ensureDirectory(file.parentFile)
        PrivateFiles.writeText(file, json.encodeToString(PersistedStep(stepKey, result)))
        file
    }

    fun listRunDirsNewestFirst(dir: File): List<File> = dir.listRunDirectories()
        .map { it to it.latestModified() }
        .sortedByDescending { it.second }
        .map { it.first }

    fun pruneRuns(dir: File, keep: Int) = synchronized(lock) {
        removeLegacyFiles(dir)
        val runDirs = dir.listRunDirectories()
        // Directories beyond the first keep in newest-first order are deleted.
        if (runDirs.size > keep) listRunDirsNewestFirst(dir).drop(keep).forEach { it.deleteRecursively() }
    }

    private fun removeLegacyFiles(dir: File) {
        val canonical = dir.absoluteFile
        // add returns false when the path was already seen.
        if (!knownDirs.add(canonical)) return
        val files = dir.listFiles(FileFilter { it.isJsonFile() }).orEmpty()
        if (files.isEmpty()) return
        val deleted = files.count { it.delete() }
        if (deleted > 0) {
            AppLogger.i("AccessibilityReportStore", "Deleted $deleted report file(s) in the one-file format")
        }
        if (deleted < files.size) {
            AppLogger.w("AccessibilityReportStore", "Couldn't delete ${files.size - deleted} report file(s) in the one-file format")
        }
    }

    private fun File.listRunDirectories(): List<File> = listFiles(FileFilter { it.isRunDir() })?.toList().orEmpty()

    /**
     * run.json is included so a run with no steps still has a time.
     */
    private fun File.latestModified(): Long = (listStepFiles() + File(this, "run.json"))
        .maxOf { it.lastModified() }

    private fun File.listStepFiles(): List<File> =
        File(this, "steps").listFiles(FileFilter { it.isStepFile() })?.toList().orEmpty()

    private fun stepFile(runDir: File, stepKey: String): File {
        // The first 12 hex characters of the hash keep apart keys that sanitise or truncate to the
        // same prefix.
        val id = MessageDigest.getInstance("SHA-256")
            .digest(stepKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(12)
        // For example, "Home screen" becomes steps/Home_screen-<hash>.json, with the readable part
        // cut to 40 characters.
        return File(runDir, "steps/${stepKey.replace(ROOT_UNSAFE_CHARS, "_").take(40)}-$id.json")
    }

    private fun decodeRun(text: String): AccessibilityRunIndex = json.decodeFromString(text)
    private fun decodeStep(text: String): PersistedStep = json.decodeFromString(text)
    private val PersistedStep.orderKey get() = result.scannedAt

    private fun File.isJsonFile() = isFile && extension == "json"
    private fun File.isRunDir() = isDirectory && File(this, "run.json").isFile
    private fun File.isStepFile() = isFile && extension == "json"

    /**
     * Only I/O and argument errors are caught; kotlinx.serialization decode errors extend
     * IllegalArgumentException, so malformed JSON returns null too.
     */
    private fun <T> File.readOrNull(parse: (String) -> T): T? = try {
        parse(readText())
    } catch (error: IOException) {
        AppLogger.w("AccessibilityReportStore", "Skipped unreadable $path", error)
        null
    } catch (error: IllegalArgumentException) {
        AppLogger.w("AccessibilityReportStore", "Skipped unreadable $path", error)
        null
    }
}
