/*
 * Tests the report store on a fresh temporary folder. It covers saving scans as steps of named
 * runs and loading them back, listing runs newest first, pruning, removing steps and runs,
 * skipping unreadable files, and owner-only permissions. The run helper writes a step straight
 * into the folder and gives every file of that run one modification time, so the ordering checks
 * rest only on those stamps.
 */
import app.a11y.analysis.toPersistedResult
import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AccessibilityScanResult.WcagLevel
import ge.devtool.app.a11y.model.AnalysisPlatform
import ge.devtool.app.a11y.scan.AccessibilityReportStore
import ge.devtool.app.devicehierarchy.UiBounds
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccessibilityReportStoreTest {
    @TempDir
    lateinit var dir: File

    /**
     * Findings differ only in severity, so the counts checked later depend on severity alone.
     */
    private fun finding(severity: Severity) = AccessibilityFinding(
        FindingType.TOUCH_TARGET_TOO_SMALL, severity, "Small", "Too small", "Make it larger", "WCAG 2.5.8",
        AccessibilityFinding.ElementInfo("android.widget.Button", resourceId = "app:id/ok", bounds = UiBounds(1, 2, 3, 4), isClickable = true),
        AnalysisPlatform.ANDROID,
    )

    /**
     * One HIGH and one INFO finding, which the load test expects back as one high count and a
     * single stored finding.
     */
    private val result = AccessibilityScanResult(
        listOf(finding(Severity.HIGH), finding(Severity.INFO)), 5, 1, 90, WcagLevel.A, AnalysisPlatform.ANDROID,
        deviceWidth = 1080, deviceHeight = 1920,
    )

    private fun run(name: String, modified: Long): File {
        val step = AccessibilityReportStore.writeStep(dir, name, "home", result.toPersistedResult("Home", 1L))
        File(dir, name).walk().forEach { it.setLastModified(modified) }
        // The step file sits in the run's steps folder, so its grandparent is the run folder.
        return step.parentFile.parentFile
    }

    @Test
    fun `a saved step is loaded back with its run`() {
        // AppPaths reads user.home on every call, so this redirect takes effect at once, and the
        // finally block puts the real value back even when an assertion fails.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", dir.path)
        try {
            // Two saves under one run name must give one run with two steps.
            AccessibilityReportStore.saveScan("run 1", "login", "Login screen", result)
            AccessibilityReportStore.saveScan("run 1", "home", "Home screen", result)
            val runs = AccessibilityReportStore.listReports()
            assertEquals(1, runs.size)
            val run = AccessibilityReportStore.load(runs.single())!!

            assertEquals(setOf("home", "login"), run.reportsByStep.keys)
            val step = run.reportsByStep.getValue("login")
            assertEquals("Login screen", step.stepLabel)
            assertEquals("ANDROID" to "A", step.platform to step.wcagLevel)
            assertEquals(WcagLevel.A.icon, step.wcagLevelIcon)
            assertEquals(listOf(1, 1), listOf(step.highCount, step.passedCount))
            assertEquals(1, step.findings.size, "INFO findings are counted, not stored")
            assertEquals(listOf(1, 2, 3, 4), step.findings.single().run { listOf(boundsLeft, boundsTop, boundsRight, boundsBottom) })
            // The expected label is the resource id "app:id/ok" without its "app:id/" prefix.
            assertEquals("ok", step.findings.single().elementLabel)
            assertTrue(step.scannedAt > 0)
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `runs are listed newest first, the one-file reports removed, and pruning keeps the newest`() {
        // The runs are written out of time order, so the listing's order has to come from the
        // modification times.
        run("old", 1_000_000)
        run("new", 3_000_000)
        run("middle", 2_000_000)
        // A loose JSON file at the top of the folder, which listing is expected to delete.
        val legacy = File(dir, "report-2024.json").apply { writeText("{}") }

        assertEquals(listOf("new", "middle", "old"), AccessibilityReportStore.listRuns(dir).map { it.name })
        assertFalse(legacy.exists())

        // Keeping two runs removes only the oldest one, "old".
        AccessibilityReportStore.pruneRuns(dir, 2)
        assertEquals(listOf("new", "middle"), AccessibilityReportStore.listRunDirsNewestFirst(dir).map { it.name })
    }

    @Test
    fun `removing a step keeps the run until its last step goes, and delete all empties the folder`() {
        val runDir = run("run", 1_000_000)
        AccessibilityReportStore.writeStep(dir, "run", "settings", result.toPersistedResult("Settings", 2L))

        // Removing a step returns true, and removing the run's last step also deletes the run
        // folder.
        assertTrue(AccessibilityReportStore.removeStep(runDir, "settings"))
        assertEquals(setOf("home"), AccessibilityReportStore.load(runDir)!!.reportsByStep.keys)
        assertTrue(AccessibilityReportStore.removeStep(runDir, "home"))
        assertFalse(runDir.exists())

        run("a", 1_000_000)
        run("b", 1_000_000)
        // "run" is already gone, so exactly the two new runs are counted as deleted.
        assertEquals(2, AccessibilityReportStore.deleteAllIn(dir))
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun `unreadable step files are skipped and an unreadable run file loads nothing`() {
        val runDir = run("run", 1_000_000)
        // A broken step file is skipped while the other steps load; a broken run.json makes the
        // whole load return null.
        File(runDir, "steps/broken.json").writeText("not json")

        assertEquals(setOf("home"), AccessibilityReportStore.load(runDir)!!.reportsByStep.keys)
        File(runDir, "run.json").writeText("{")
        assertNull(AccessibilityReportStore.load(runDir))
    }

    @Test
    fun `saved files can be read by their owner alone`() {
        val step = AccessibilityReportStore.writeStep(dir, "run", "home", result.toPersistedResult("Home", 1L))
        // These match the permission strings PrivateFiles applies to files and folders.
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(step.toPath())))
        assertEquals("rwx------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(step.parentFile.toPath())))
    }
}
