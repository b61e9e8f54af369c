package ge.devtool.app.a11y.scan

import app.a11y.analysis.AccessibilityAnalyzer
import app.a11y.analysis.AccessibilityNode
import app.a11y.analysis.AndroidHierarchyParser
import app.a11y.analysis.ContrastAnalyzer
import app.a11y.analysis.ScreenCapture
import app.a11y.analysis.ScreenState
import app.a11y.analysis.SimulatorHierarchyParser
import app.a11y.analysis.TouchTargetAnalyzer

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AnalysisPlatform

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * iOS/Android dispatching accessibility scanner.
 *
 * Progress messages are reported through the `onProgress` callback of each scan.
 */
object AccessibilityScanner {

    /**
     * Run an Android accessibility scan of the current screen.
     */
    suspend fun scanAndroid(
        serial: String,
        onProgress: (String) -> Unit
    ): AccessibilityScanResult = withContext(Dispatchers.IO) {
        onProgress("📱 Capturing UI hierarchy from Android device...")

        // Capture screenshot for contrast analysis + hierarchy dump
        onProgress("   📸 Capturing screenshot...")
        // The screenshot is taken before the dump is checked, so it is captured even when the scan
        // then fails.
        val screenshotResult = ScreenCapture.captureAdbScreenshot(serial)
        val dump = ScreenCapture.dumpUiHierarchy(serial, onProgress)
        val nodes = if (dump.isBlank()) emptyList() else AndroidHierarchyParser.parse(dump)

        // A failed dump returns an error result with score 0 and NON_COMPLIANT. Otherwise,
        // analysing zero nodes would produce a score of 100 and AAA.
        androidDumpError(dump, nodes)?.let { reason ->
            onProgress("Scan failed: $reason")
            return@withContext emptyResult(AnalysisPlatform.ANDROID, reason)
        }
        onProgress("   Parsed ${nodes.size} UI nodes")
        val screenState = ScreenState(
            nodes = nodes,
            screenshotBase64 = screenshotResult.screenshotBase64,
            screenshotBytes = screenshotResult.screenshotBytes,
            deviceWidth = screenshotResult.deviceWidth,
            deviceHeight = screenshotResult.deviceHeight,
            platform = AnalysisPlatform.ANDROID
        )
        // The summary is reported only for scans that produced nodes. The failure path reports
        // only "Scan failed".
        return@withContext runAnalysis(screenState, onProgress).also { reportSummary(it, onProgress) }
    }

    /**
     * Run an iOS accessibility scan on a simulator.
     */
    suspend fun scanIos(udid: String, onProgress: (String) -> Unit): AccessibilityScanResult = withContext(Dispatchers.IO) {
        // Without the dump tool there is no hierarchy to read
        val toolReady = ScreenCapture.ensureIosDumpTool(onProgress)
        val screenshotResult = ScreenCapture.captureSimulatorScreenshot(udid)
        // When the dump tool is not ready, the dump is empty, so iosDumpError reports the
        // blank-layout message.
        val dump = if (toolReady) ScreenCapture.dumpIosHierarchy(udid) else ""
        // A blocked dump is never parsed. It always yields no nodes, and iosDumpError then reports
        // the permission message.
        val nodes = if (dump.isBlank() || SimulatorHierarchyParser.isAccessibilityBlocked(dump)) {
            emptyList()
        } else {
            SimulatorHierarchyParser.parse(dump, screenshotResult.deviceWidth, screenshotResult.deviceHeight)
        }

        iosDumpError(dump, nodes)?.let { reason ->
            onProgress("Scan failed: $reason")
            return@withContext emptyResult(AnalysisPlatform.IOS, reason)
        }
        onProgress("   Parsed ${nodes.size} UI nodes")
        val screenState = ScreenState(
            nodes = nodes,
            screenshotBase64 = screenshotResult.screenshotBase64,
            screenshotBytes = screenshotResult.screenshotBytes,
            deviceWidth = screenshotResult.deviceWidth,
            deviceHeight = screenshotResult.deviceHeight,
            platform = AnalysisPlatform.IOS
        )
        return@withContext runAnalysis(screenState, onProgress).also { reportSummary(it, onProgress) }
    }

    /**
     * Capture a single Android screen's data without running analysis.
     *
     * @return ScreenState with nodes + screenshot, or null if capture failed.
     */
    suspend fun captureAndroidScreen(
        serial: String,
        onProgress: (String) -> Unit
    ): ScreenState? = withContext(Dispatchers.IO) {
        val screenshotResult = ScreenCapture.captureAdbScreenshot(serial)
        val dump = ScreenCapture.dumpUiHierarchy(serial, onProgress)
        // Unlike scanAndroid, a capture failure gives only null, with no reason, so callers cannot
        // tell a blank dump from an empty parse.
        if (dump.isBlank()) return@withContext null
        val nodes = AndroidHierarchyParser.parse(dump)
        if (nodes.isEmpty()) return@withContext null
        ScreenState(
            nodes = nodes,
            screenshotBase64 = screenshotResult.screenshotBase64,
            screenshotBytes = screenshotResult.screenshotBytes,
            deviceWidth = screenshotResult.deviceWidth,
            deviceHeight = screenshotResult.deviceHeight,
            platform = AnalysisPlatform.ANDROID
        )
    }

    /**
     * Capture a single iOS screen's data without running analysis.
     *
     * @return ScreenState with nodes + screenshot, or null if capture failed.
     */
    suspend fun captureIosScreen(
        udid: String,
        onProgress: (String) -> Unit
    ): ScreenState? = withContext(Dispatchers.IO) {
        val ok = ScreenCapture.ensureIosDumpTool(onProgress)
        // The tool check runs before the screenshot here, so a missing tool skips the capture
        // entirely.
        if (!ok) return@withContext null
        val screenshotResult = ScreenCapture.captureSimulatorScreenshot(udid)
        val dump = ScreenCapture.dumpIosHierarchy(udid)
        if (dump.isBlank()) return@withContext null
        if (SimulatorHierarchyParser.isAccessibilityBlocked(dump)) return@withContext null
        val nodes = SimulatorHierarchyParser.parse(dump, screenshotResult.deviceWidth, screenshotResult.deviceHeight)
        if (nodes.isEmpty()) return@withContext null
        ScreenState(
            nodes = nodes,
            screenshotBase64 = screenshotResult.screenshotBase64,
            screenshotBytes = screenshotResult.screenshotBytes,
            deviceWidth = screenshotResult.deviceWidth,
            deviceHeight = screenshotResult.deviceHeight,
            platform = AnalysisPlatform.IOS
        )
    }

    /**
     * Run full analysis on a [ScreenState] and report the summary.
     */
    suspend fun analyzeScreen(
        screen: ScreenState,
        onProgress: (String) -> Unit
    ): AccessibilityScanResult = withContext(Dispatchers.IO) {
        // There is no empty-hierarchy check here. States from captureAndroidScreen or
        // captureIosScreen always have at least one node, but an empty state would score 100 and
        // AAA.
        val result = runAnalysis(screen, onProgress)
        reportSummary(result, onProgress)
        result
    }

    // ═══════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════

    /** Run all analysis passes on a ScreenState. */
    private fun runAnalysis(
        screen: ScreenState,
        onProgress: (String) -> Unit
    ): AccessibilityScanResult {
        val nodes = screen.nodes
        val platform = screen.platform

        val findings = mutableListOf<AccessibilityFinding>()

        // Core Android checks (only for Android)
        if (platform == AnalysisPlatform.ANDROID) {
            // NAF checks run only for ANDROID.
            findings += AccessibilityAnalyzer.findNafElements(nodes, onProgress)
        }

        // Shared checks
        findings += AccessibilityAnalyzer.findMissingContentDescriptions(nodes, platform, onProgress)

        // Touch target analysis
        findings += TouchTargetAnalyzer.findTouchTargetIssues(nodes, platform, onProgress)

        // Empty buttons
        findings += AccessibilityAnalyzer.findEmptyButtons(nodes, platform)

        // Custom clickable layouts (Android) / Groups without traits (iOS)
        if (platform == AnalysisPlatform.ANDROID) {
            findings += AccessibilityAnalyzer.findCustomClickableLayouts(nodes)
        } else {
            // Every platform other than ANDROID takes this branch.
            findings += AccessibilityAnalyzer.findGroupsWithoutTraits(nodes)
        }

        // Duplicate descriptions
        findings += AccessibilityAnalyzer.findDuplicateDescriptions(nodes, platform)

        // Color contrast analysis
        // The contrast analysis is given the raw screenshot bytes and the device size reported by
        // the capture.
        findings += ContrastAnalyzer.analyze(
            screen.screenshotBytes, nodes,
            screen.deviceWidth, screen.deviceHeight,
            platform,
            onProgress
        )

        // Remaining checks
        findings += AccessibilityAnalyzer.collectFindings(nodes, platform)

        val issueFindings = findings.filter { it.severity != Severity.INFO }
        // Only non-INFO findings count. An element is identified by its resourceId, or by its
        // testTag if there is no resourceId, and each distinct value is counted once; a blank id
        // counts as absent. Findings with neither identifier are not counted, so this number can
        // be smaller than the number of issues.
        val elementsWithIssues = issueFindings.mapNotNull { f -> f.elementInfo?.run { resourceId.ifBlank { testTag }.ifBlank { null } } }.distinct().size

        return buildResult(
            findings, nodes.size, elementsWithIssues,
            platform, screen.screenshotBase64, screen.deviceWidth, screen.deviceHeight
        )
    }

    /**
     * If scanning Android rendered no usable hierarchy, return a plain, actionable
     * reason — so a failed scan never reports a bogus "100% compliant" screen.
     */
    fun androidDumpError(dump: String, nodes: List<AccessibilityNode>): String? = when {
        // These strings are shown to the user as errorMessage, so they say what to do next rather
        // than what failed internally.
        dump.isBlank() -> "The device didn't return its screen layout. Unlock it, open the app, and scan again."
        nodes.isEmpty() -> "The screen layout came back empty. Bring the app to the foreground and scan again."
        else -> null
    }

    /**
     * If scanning iOS rendered no usable hierarchy, return a plain, actionable
     * reason — so a failed scan never reports a bogus "100% compliant" screen.
     */
    fun iosDumpError(dump: String, nodes: List<AccessibilityNode>): String? = when {
        dump.isBlank() -> "The simulator didn't return its screen layout. Bring the app to the foreground and scan again."
        // This check must come after the blank check and before nodes.isEmpty(). A blocked dump
        // always produces empty nodes, so the empty-layout message would otherwise hide the cause.
        SimulatorHierarchyParser.isAccessibilityBlocked(dump) ->
            "macOS blocked access to the simulator. Allow Dev Scenario in System Settings > Privacy & Security > Accessibility, then scan again."
        nodes.isEmpty() -> "The screen layout came back empty. Bring the app to the foreground and scan again."
        else -> null
    }

    /** An empty result carrying a plain [errorMessage]. */
    fun emptyResult(platform: AnalysisPlatform, errorMessage: String): AccessibilityScanResult =
        AccessibilityScanResult(
            findings = emptyList(),
            totalElements = 0,
            elementsWithIssues = 0,
            complianceScore = 0,
            wcagLevel = AccessibilityScanResult.WcagLevel.NON_COMPLIANT,
            platform = platform,
            failureReason = errorMessage
        )

    /**
     * Findings are counted by severity once here, and both the score and the WCAG level are
     * derived from these counts.
     */
    private fun buildResult(
        findings: List<AccessibilityFinding>,
        totalElements: Int,
        elementsWithIssues: Int,
        platform: AnalysisPlatform,
        screenshotBase64: String?,
        deviceWidth: Int,
        deviceHeight: Int
    ): AccessibilityScanResult {
        val countCritical = findings.count { it.severity == Severity.CRITICAL }
        val countHigh = findings.count { it.severity == Severity.HIGH }
        val countMedium = findings.count { it.severity == Severity.MEDIUM }
        val countLow = findings.count { it.severity == Severity.LOW }

        // Each finding costs a fixed number of points by severity: critical 20, high 10, medium 5,
        // low 2; INFO costs nothing. The penalty is capped at 100, so the score always stays
        // within 0..100. For example, 1 critical, 2 high and 3 low findings cost 20 + 20 + 6 = 46,
        // giving a score of 54. Six criticals cost 120, which is capped to 100, giving 0.
        val score = max(0, 100 - min(countCritical * 20 + countHigh * 10 + countMedium * 5 + countLow * 2, 100))

        // The worst severity present decides the level, so the order of these branches matters.
        // LOW and INFO findings alone still yield AAA, even though they lower the score.
        val wcagLevel = when {
            countCritical > 0 -> AccessibilityScanResult.WcagLevel.NON_COMPLIANT
            countHigh > 0 -> AccessibilityScanResult.WcagLevel.A
            countMedium > 0 -> AccessibilityScanResult.WcagLevel.AA
            else -> AccessibilityScanResult.WcagLevel.AAA
        }

        return AccessibilityScanResult(
            findings = findings,
            totalElements = totalElements,
            elementsWithIssues = elementsWithIssues,
            complianceScore = score,
            wcagLevel = wcagLevel,
            platform = platform,
            screenshotBase64 = screenshotBase64,
            deviceWidth = deviceWidth,
            deviceHeight = deviceHeight
        )
    }

    /** Report scan completion summary via progress callback. */
    private fun reportSummary(result: AccessibilityScanResult, onProgress: (String) -> Unit) {
        val level = result.wcagLevel.label
        val emoji = result.wcagLevel.icon
        onProgress("── Accessibility Scan Complete ──")
        onProgress("   Total elements: ${result.totalElements}")
        onProgress("   Elements with issues: ${result.elementsWithIssues}")
        onProgress("   Compliance score: ${result.complianceScore}%")
        onProgress("   WCAG Level: $emoji $level")
        onProgress("   Critical: ${result.countCritical()}, High: ${result.countHigh()}, Medium: ${result.countMedium()}, Low: ${result.countLow()}")
    }
}
