/*
 * Drives AccessibilityScanner and IosScanTask end to end and compares their findings, scores, WCAG
 * levels, device sizes and progress messages with fixed expectations for the sample Android and
 * iOS screens. Each scan reports through a callback, which the tests collect into a list in order.
 * The iOS test deletes the compiled hierarchy tool first, so the first iOS scan has to build it
 * and the second has to reuse it.
 */
import app.a11y.analysis.IosHierarchyTool
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AccessibilityScanResult.WcagLevel
import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.a11y.scan.IosScanTask
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Scans the sample screens in stubs/ through the stand-ins for adb and xcrun, which surefire puts first on PATH. */
class ScanEndToEndTest {

    /**
     * Keeps only non-INFO findings as a set of (type, severity, label) triples, so order is
     * ignored and identical findings count once.
     */
    private fun AccessibilityScanResult.issues() =
        findings.filter { it.severity != Severity.INFO }.map { Triple(it.type, it.severity, it.elementInfo?.displayLabel) }.toSet()

    @Test
    fun `an Android scan finds the sample screen's issues`() {
        val progress = mutableListOf<String>()
        val result = runBlocking { AccessibilityScanner.scanAndroid("emulator-5554", progress::add) }

        assertNull(result.failureReason)
        assertEquals(setOf(
            Triple(FindingType.MISSING_CONTENT_DESC, Severity.CRITICAL, "avatar"),
            Triple(FindingType.TOUCH_TARGET_TOO_SMALL, Severity.CRITICAL, "\"Save\""),
            Triple(FindingType.LOW_CONTRAST, Severity.HIGH, "\"Terms and conditions apply\""),
            Triple(FindingType.DUPLICATE_DESCRIPTIONS, Severity.MEDIUM, "[Share]"),
        ), result.issues())
        // 8 nodes, of which 4 have issues, matching the four expected findings on four differently
        // labelled elements, for a score of 45.
        assertEquals(listOf(8, 4, 45), listOf(result.totalElements, result.elementsWithIssues, result.complianceScore))
        assertEquals(WcagLevel.NON_COMPLIANT, result.wcagLevel)
        assertEquals(1080 to 1920, result.deviceWidth to result.deviceHeight)
        assertNotNull(result.screenshotBase64)
        // The three leading spaces are part of the message, so only an exact string matches.
        assertTrue("   Parsed 8 UI nodes" in progress)
    }

    @Test
    fun `an Android scan of a device that is not there fails with a plain reason`() {
        val progress = mutableListOf<String>()
        val result = runBlocking { AccessibilityScanner.scanAndroid("emulator-9999", progress::add) }

        val reason = "The device didn't return its screen layout. Unlock it, open the app, and scan again."
        assertEquals(reason, result.failureReason)
        // A failed scan still returns a result, with score 0 and NON_COMPLIANT rather than empty
        // values.
        assertEquals(0 to WcagLevel.NON_COMPLIANT, result.complianceScore to result.wcagLevel)
        assertTrue(result.findings.isEmpty())
        // The last two progress lines show one retry with --compressed before the scan gives up,
        // and the failure line repeats the reason.
        assertEquals(listOf("   Retrying with --compressed flag...", "Scan failed: $reason"), progress.takeLast(2))
        // For a missing device, capture returns null rather than a failed result.
        assertNull(runBlocking { AccessibilityScanner.captureAndroidScreen("emulator-9999") {} })
    }

    @Test
    fun `a captured Android screen is analysed later`() {
        val screen = runBlocking { AccessibilityScanner.captureAndroidScreen("emulator-5554") {} }!!
        assertEquals(8, screen.nodes.size)

        // Analysing the captured nodes separately gives the same 45 as scanAndroid in one step.
        val result = runBlocking { AccessibilityScanner.analyzeScreen(screen) {} }
        assertEquals(45 to WcagLevel.NON_COMPLIANT, result.complianceScore to result.wcagLevel)
    }

    @Test
    fun `both iOS scans read the sample simulator, building the hierarchy tool once`() {
        // Removing the cached tool makes the task below compile it.
        IosHierarchyTool.toolFile().delete()
        val taskProgress = mutableListOf<String>()
        val task = runBlocking { IosScanTask(taskProgress::add, "iPhone 15").runSuspend() }
        val scanProgress = mutableListOf<String>()
        val scan = runBlocking { AccessibilityScanner.scanIos("iPhone 15", scanProgress::add) }

        assertTrue("   Compiling iOS hierarchy dump tool..." in taskProgress)
        // The second scan finds the tool already built, so it never reports compiling.
        assertFalse("   Compiling iOS hierarchy dump tool..." in scanProgress)
        val expected = setOf(
            Triple(FindingType.MISSING_CONTENT_DESC, Severity.CRITICAL, "profile.avatar"),
            Triple(FindingType.MISSING_CONTENT_DESC, Severity.HIGH, "profile.notifications"),
            Triple(FindingType.TOUCH_TARGET_TOO_SMALL, Severity.HIGH, "[Close]"),
            Triple(FindingType.LOW_CONTRAST, Severity.HIGH, "\"Last synced 2 days ago\""),
            Triple(FindingType.DUPLICATE_DESCRIPTIONS, Severity.MEDIUM, "[Edit]"),
            Triple(FindingType.TRAITS_MISSING, Severity.MEDIUM, "profile.notifications"),
        )
        // The task and the scanner must agree on every check.
        for (result in listOf(task, scan)) {
            assertNull(result.failureReason)
            assertEquals(expected, result.issues())
            // For iOS only the element count and score are checked, not elementsWithIssues.
            assertEquals(listOf(9, 40), listOf(result.totalElements, result.complianceScore))
            assertEquals(WcagLevel.NON_COMPLIANT, result.wcagLevel)
            assertEquals(1179 to 2556, result.deviceWidth to result.deviceHeight)
        }
        // The completion banner is checked only on the task's progress.
        assertTrue("── Accessibility Scan Complete ──" in taskProgress)
    }
}
