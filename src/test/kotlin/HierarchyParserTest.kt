/*
 * Tests both hierarchy parsers and the simulator list parser on literal dumps. These are an
 * Android XML dump with nested, Compose and broken nodes, a Simulator JSON dump with scaling and a
 * dropped element, the iOS tool's error objects, and simctl's device JSON.
 */
import app.a11y.analysis.AndroidHierarchyParser
import app.a11y.analysis.DeviceQuery
import app.a11y.analysis.SimulatorHierarchyParser
import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HierarchyParserTest {

    @Test
    fun `an Android dump gives every node in document order with its bounds and flags`() {
        // The XML declaration, the hierarchy root, a ComposeView subtree and a node with
        // unreadable bounds each exercise one branch of the parser.
        val nodes = AndroidHierarchyParser.parse(
            """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation="0">
              <node class="android.widget.LinearLayout" bounds="[0,0][1080,1920]">
                <node class="android.widget.EditText" resource-id="app:id/name" text="Ann" focusable="true" bounds="[10,20][300,120]" />
                <node class="android.widget.ImageView" clickable="true" NAF="true" visible-to-user="false" bounds="[5,6][7,8]" />
                <node class="androidx.compose.ui.platform.ComposeView" bounds="[0,200][1080,900]">
                  <node class="android.view.View" resource-id="login_button" content-desc="Log in" bounds="[0,200][500,300]" />
                </node>
              </node>
              <node class="android.widget.TextView" bounds="broken" />
            </hierarchy>"""
        )
        // There are six nodes: the root is not one of them, and the nested nodes come before the
        // later sibling.
        assertEquals(
            listOf("android.widget.LinearLayout", "android.widget.EditText", "android.widget.ImageView",
                "androidx.compose.ui.platform.ComposeView", "android.view.View", "android.widget.TextView"),
            nodes.map { it.className },
        )
        val field = nodes[1]
        assertEquals(UiBounds(10, 20, 300, 120), field.bounds)
        // EditText is editable because of its class, and with no clickable or visible-to-user
        // attribute it reads as not clickable and as visible.
        assertEquals(listOf(true, true, false, true), listOf(field.isEditable, field.isFocusable, field.isClickable, field.isVisible))
        assertEquals("app:id/name" to "Ann", field.resourceId to field.text)
        val image = nodes[2]
        assertEquals(listOf(true, true, false), listOf(image.isClickable, image.isNaf, image.isVisible))
        // The ComposeView itself is not a Compose node; only what lies under it is.
        assertFalse(nodes[3].isComposeNode)
        val composed = nodes[4]
        assertEquals(listOf(true, false), listOf(composed.isComposeNode, composed.isEditable))
        // "login_button" has no ":id/" part and sits under the ComposeView, so it moves to the
        // test tag.
        assertEquals("" to "login_button", composed.resourceId to composed.testTag)
        assertEquals("Log in", composed.contentDescription)
        assertEquals(UiBounds(0, 0, 0, 0), nodes[5].bounds)

        // Plain error text in place of XML gives an empty list.
        assertEquals(emptyList(), AndroidHierarchyParser.parse("ERROR: null root node returned by UiTestAutomationBridge."))
    }

    @Test
    fun `a Simulator dump is scaled from the screen frame to screenshot pixels`() {
        // A 400 x 800 point screen at (100, 50) on 1200 x 2400 pixels scales by 3 on both axes.
        val nodes = SimulatorHierarchyParser.parse(
            """{"screen": {"x": 100, "y": 50, "width": 400, "height": 800}, "elements": [
              {"role": "AXButton", "label": "Close", "value": "", "identifier": "close", "frame": {"x": 110, "y": 60, "width": 20, "height": 10}, "enabled": true, "actions": []},
              {"role": "AXImage", "label": "", "value": "", "identifier": "", "frame": {"x": 100, "y": 100, "width": 40, "height": 40}, "enabled": false, "actions": ["AXPress"]},
              {"role": "AXTextField", "label": "Name", "value": "Ann", "identifier": "", "frame": {"x": 100, "y": 900, "width": 400, "height": 40}, "enabled": true, "actions": []},
              {"role": "AXStaticText", "label": "", "value": "Hi", "frame": {"x": 100}}
            ]}""",
            deviceWidth = 1200, deviceHeight = 2400,
        )
        // The fourth element's frame has only x, so that element is dropped.
        assertEquals(3, nodes.size)
        val (close, image, field) = nodes
        // The edges work out as (110 - 100) * 3 = 30, (60 - 50) * 3 = 30, (130 - 100) * 3 = 90 and
        // (70 - 50) * 3 = 60.
        assertEquals(UiBounds(30, 30, 90, 60), close.bounds)
        assertEquals(listOf("AXButton", "Close", "close"), listOf(close.className, close.contentDescription, close.resourceId))
        assertEquals(listOf(true, true, true), listOf(close.isClickable, close.isFocusable, close.isVisible))
        // AXPress makes the image clickable, but enabled false keeps it from being focusable.
        assertEquals(listOf(true, false), listOf(image.isClickable, image.isFocusable))
        // The field's top maps to (900 - 50) * 3 = 2550, past the 2400 pixel display, so it is not
        // visible; as a text field without AXPress it is editable but not clickable.
        assertEquals(listOf(true, false, false), listOf(field.isEditable, field.isClickable, field.isVisible))
        assertEquals("Ann", field.text)

        // A zero-size screen and text that is not JSON both give no nodes.
        assertEquals(emptyList(), SimulatorHierarchyParser.parse("""{"screen": {"x": 0, "y": 0, "width": 0, "height": 0}, "elements": []}""", 1, 1))
        assertEquals(emptyList(), SimulatorHierarchyParser.parse("not json", 1, 1))
    }

    @Test
    fun `error dumps are told apart from hierarchies, and the blocked access from other errors`() {
        val blocked = """{"error": "accessibility_not_granted", "message": "Not allowed"}"""
        val noWindow = """{"error": "window_not_found", "message": "No window"}"""
        assertTrue(SimulatorHierarchyParser.isAccessibilityBlocked(blocked))
        assertTrue(SimulatorHierarchyParser.isErrorDump(blocked))
        assertFalse(SimulatorHierarchyParser.isAccessibilityBlocked(noWindow))
        assertTrue(SimulatorHierarchyParser.isErrorDump(noWindow))
        // An object without an error key, and text that is not JSON, are not error dumps.
        assertFalse(SimulatorHierarchyParser.isErrorDump("""{"screen": {}, "elements": []}"""))
        assertFalse(SimulatorHierarchyParser.isErrorDump("garbage"))
    }

    @Test
    fun `the simulator list gives names and UDIDs in order, and anything else gives null`() {
        // Devices come from every runtime in turn, flattened in the order the JSON lists them.
        val entries = DeviceQuery.parseEntries(
            """{"devices": {"iOS-17-0": [{"name": "iPhone 15", "udid": "A"}, {"name": "iPad", "udid": "B"}], "iOS-16-4": [{"name": "iPhone 14", "udid": "C"}]}}"""
        )!!
        assertEquals(listOf("iPhone 15" to "A", "iPad" to "B", "iPhone 14" to "C"), entries.map { it.key() to it.value() })
        assertNull(DeviceQuery.parseEntries("== Devices =="))
        // Text that is not JSON, and an object without "devices", both give null rather than an
        // empty list.
        assertNull(DeviceQuery.parseEntries("""{"runtimes": []}"""))
    }
}
