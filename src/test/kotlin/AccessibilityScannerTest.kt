/*
 * Tests the scanner's screen analysis and its dump error messages. analyze wraps the suspending
 * analyzeScreen in runBlocking on a 1080 x 1920 Android screen and collects its progress lines.
 * This lets each test check the findings, compliance score, WCAG level, count of elements with
 * issues and the printed summary together.
 */
import app.a11y.analysis.AccessibilityNode
import app.a11y.analysis.AndroidHierarchyParser
import app.a11y.analysis.ScreenState
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AccessibilityScanResult.WcagLevel
import ge.devtool.app.a11y.model.AnalysisPlatform
import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccessibilityScannerTest {

    private fun analyze(nodes: List<AccessibilityNode>, progress: MutableList<String> = mutableListOf()): AccessibilityScanResult =
        runBlocking {
            AccessibilityScanner.analyzeScreen(ScreenState(nodes, null, null, 1080, 1920, AnalysisPlatform.ANDROID), progress::add)
        }

    /**
     * The defaults give a clickable, focusable 40 x 40 pixel button labelled "OK" at the top edge,
     * shifted right by left.
     */
    private fun button(left: Int, text: String = "OK", size: Int = 40, resourceId: String = "", testTag: String = "") =
        AccessibilityNode("android.widget.Button", text = text, resourceId = resourceId, testTag = testTag,
            bounds = UiBounds(left, 0, left + size, size), isClickable = true, isFocusable = true)

    @Test
    fun `analyzing a captured screen reports findings, score, level and summary`() {
        // The parsed screen holds a full-screen frame, a clickable image with no description and a
        // 40 x 40 "Go" button.
        val nodes = AndroidHierarchyParser.parse(
            """<hierarchy><node class="android.widget.FrameLayout" bounds="[0,0][1080,1920]">
              <node class="android.widget.ImageView" resource-id="app:id/photo" clickable="true" bounds="[0,0][200,200]" />
              <node class="android.widget.Button" text="Go" resource-id="app:id/go" clickable="true" focusable="true" bounds="[0,300][40,340]" />
            </node></hierarchy>"""
        )
        val progress = mutableListOf<String>()
        val result = analyze(nodes, progress)

        // INFO findings are left out, and the rest are compared in the order they were reported.
        val issues = result.findings.filter { it.severity != Severity.INFO }.map { it.type to it.severity }
        assertEquals(listOf(FindingType.MISSING_CONTENT_DESC to Severity.CRITICAL, FindingType.TOUCH_TARGET_TOO_SMALL to Severity.CRITICAL), issues)
        // All three parsed nodes count as elements, the frame included, though only two have
        // issues.
        assertEquals(3, result.totalElements)
        assertEquals(2, result.elementsWithIssues)
        assertEquals(60, result.complianceScore)
        assertEquals(WcagLevel.NON_COMPLIANT, result.wcagLevel)
        assertTrue("── Accessibility Scan Complete ──" in progress)
        assertTrue("   Compliance score: 60%" in progress)
        assertTrue("   Critical: 2, High: 0, Medium: 0, Low: 0" in progress)
    }

    @Test
    fun `the worst severity sets the level and each finding costs points up to a floor of zero`() {
        // A clickable row with no text of its own and a text view inside it.
        val labelledRow = listOf(
            AccessibilityNode("android.widget.LinearLayout", bounds = UiBounds(0, 0, 200, 200), isClickable = true),
            AccessibilityNode("android.widget.TextView", text = "Row", bounds = UiBounds(10, 10, 190, 60)),
        )
        // Two identical "Share" buttons, 300 pixels apart in one row.
        val twins = (0..1).map {
            AccessibilityNode("android.widget.ImageButton", contentDescription = "Share", bounds = UiBounds(it * 300, 500, it * 300 + 200, 700), isClickable = true)
        }

        // The expected pairs are: the row scores 98 and AAA, the twins 95 and AA, one 60 pixel
        // button 90 and A, and six 40 pixel buttons reach the floor of 0 and NON_COMPLIANT.
        analyze(labelledRow).let { assertEquals(98 to WcagLevel.AAA, it.complianceScore to it.wcagLevel) }
        analyze(twins).let { assertEquals(95 to WcagLevel.AA, it.complianceScore to it.wcagLevel) }
        analyze(listOf(button(0, size = 60))).let { assertEquals(90 to WcagLevel.A, it.complianceScore to it.wcagLevel) }
        analyze((0..5).map { button(it * 100) }).let { assertEquals(0 to WcagLevel.NON_COMPLIANT, it.complianceScore to it.wcagLevel) }
    }

    @Test
    fun `elements with issues are told apart by resource id, else test tag, and blank ids do not count`() {
        // The two buttons with "app:id/a" count once, the two test tags count separately, and the
        // button with neither is not counted, giving 3.
        val result = analyze(listOf(
            button(0, resourceId = "app:id/a"), button(100, resourceId = "app:id/a"),
            button(200, testTag = "t1"), button(300, testTag = "t2"), button(400),
        ))
        assertEquals(3, result.elementsWithIssues)
    }

    @Test
    fun `a dump with no usable layout gives a plain reason, the blocked access before the empty layout`() {
        val node = listOf(button(0))
        // A blank dump gets the no-layout reason, a dump that parses to no nodes gets the
        // empty-layout reason, and any node gives null.
        assertEquals("The device didn't return its screen layout. Unlock it, open the app, and scan again.", AccessibilityScanner.androidDumpError(" ", emptyList()))
        assertEquals("The screen layout came back empty. Bring the app to the foreground and scan again.", AccessibilityScanner.androidDumpError("<hierarchy/>", emptyList()))
        assertNull(AccessibilityScanner.androidDumpError("<hierarchy/>", node))

        // The not-granted error must win over the empty node list, and any other error kind reads
        // as an empty layout.
        assertEquals("The simulator didn't return its screen layout. Bring the app to the foreground and scan again.", AccessibilityScanner.iosDumpError("", emptyList()))
        assertTrue(AccessibilityScanner.iosDumpError("""{"error": "accessibility_not_granted"}""", emptyList())!!.startsWith("macOS blocked access"))
        assertTrue(AccessibilityScanner.iosDumpError("""{"error": "window_not_found"}""", emptyList())!!.startsWith("The screen layout came back empty"))
        // With nodes present, an object that is not an error gives no reason.
        assertNull(AccessibilityScanner.iosDumpError("""{"screen": {}}""", node))
    }
}
