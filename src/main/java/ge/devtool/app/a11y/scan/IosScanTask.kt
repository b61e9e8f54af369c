/*
 * Runs one accessibility scan of an iOS Simulator screen for deviceId. It first checks that the
 * dump tool is available, then captures a screenshot and a hierarchy dump, and parses the dump
 * into nodes sized to the screenshot's device dimensions. It wraps the nodes and screenshot in a
 * ScreenState and passes them to AccessibilityScanner.analyzeScreen. A missing tool or a rejected
 * dump returns an empty IOS result with a message, and each step is reported through log.
 */
package ge.devtool.app.a11y.scan

import app.a11y.analysis.ScreenCapture
import app.a11y.analysis.ScreenState
import app.a11y.analysis.SimulatorHierarchyParser
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AnalysisPlatform

/** Captures and analyzes the current iOS Simulator screen, reporting progress through [log]. */
internal class IosScanTask(
    private val log: (String) -> Unit,
    private val deviceId: String,
) {
    suspend fun runSuspend(): AccessibilityScanResult {
        log("📱 Capturing UI hierarchy from iOS Simulator...")

        if (!ScreenCapture.ensureIosDumpTool(log)) {
            val msg = "Couldn't build the iOS layout reader. Install the Xcode command line tools and scan again."
            log("Scan failed: $msg")
            return AccessibilityScanner.emptyResult(AnalysisPlatform.IOS, msg)
        }

        // Capture screenshot
        log("   Capturing screenshot...")
        // The screenshot must come before parsing, because its deviceWidth and deviceHeight are
        // passed to the parser.
        val screenshot = ScreenCapture.captureSimulatorScreenshot(deviceId)

        // Capture the view hierarchy dump; a blank or error dump yields no nodes.
        val dumpJson = ScreenCapture.dumpIosHierarchy(deviceId)

        val fullNodes = if (dumpJson.isNotBlank() && !SimulatorHierarchyParser.isErrorDump(dumpJson)) {
            SimulatorHierarchyParser.parse(
                json = dumpJson,
                deviceWidth = screenshot.deviceWidth,
                deviceHeight = screenshot.deviceHeight,
            )
        } else {
            emptyList()
        }

        // When this returns a message, the scan ends with an empty IOS result, so analyzeScreen
        // runs only when it returns null.
        val earlyError = AccessibilityScanner.iosDumpError(dumpJson, fullNodes)
        if (earlyError != null) {
            log("Scan failed: $earlyError")
            return AccessibilityScanner.emptyResult(AnalysisPlatform.IOS, earlyError)
        }
        log("   Parsed ${fullNodes.size} UI nodes")

        // Nodes and screenshot share one device size, keeping node bounds aligned with the image.
        val screenState = ScreenState(
            nodes = fullNodes,
            screenshotBase64 = screenshot.screenshotBase64,
            screenshotBytes = screenshot.screenshotBytes,
            deviceWidth = screenshot.deviceWidth,
            deviceHeight = screenshot.deviceHeight,
            platform = AnalysisPlatform.IOS,
        )

        // analyzeScreen reports the summary through log as well.
        return AccessibilityScanner.analyzeScreen(screenState, log)
    }
}
