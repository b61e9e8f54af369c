/*
 * Converts the hierarchy tool's JSON into the same node type the Android parser yields. parse
 * takes the screen frame and derives one scale per axis. It then maps each element's frame to
 * pixel bounds relative to that screen, and derives clickable, focusable and editable from role,
 * actions and enabled. Malformed input drops out silently, whether it is the whole text or a
 * single frame, and errorKind reads the `error` field that the two error checks compare.
 */
package app.a11y.analysis

import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToInt

/**
 * Reads the JSON of the iOS hierarchy tool: `{"screen": frame, "elements": [...]}`, each element
 * with role, label, value, identifier, frame, enabled and actions, frames in macOS points; or
 * `{"error": kind, "message": …}`.
 */
object SimulatorHierarchyParser {
    private const val ACCESS_NOT_GRANTED = "accessibility_not_granted"
    /**
     * These roles count as clickable even without an AXPress action.
     */
    private val BUTTON_ROLES = setOf("AXButton", "AXLink", "AXCheckBox", "AXRadioButton", "AXPopUpButton", "AXMenuButton")
    private val TEXT_FIELD_ROLES = setOf("AXTextField", "AXTextArea")

    private class Frame(val x: Double, val y: Double, val width: Double, val height: Double)

    /** The elements as nodes, their frames scaled from the screen's frame to [deviceWidth] x [deviceHeight] pixels. */
    fun parse(json: String, deviceWidth: Int, deviceHeight: Int): List<AccessibilityNode> {
        val root = parseObject(json) ?: return emptyList()
        // A zero or negative screen size gives no nodes, which also keeps the scales below from
        // dividing by zero.
        val screen = frameOf(root["screen"])?.takeIf { it.width > 0 && it.height > 0 } ?: return emptyList()
        // A 400 x 800 point screen on a 1200 x 2400 pixel device gives 3.0 on both axes.
        val scaleX = deviceWidth / screen.width
        val scaleY = deviceHeight / screen.height
        val display = UiBounds(0, 0, deviceWidth, deviceHeight)
        return (root["elements"] as? JsonArray).orEmpty().mapNotNull { element ->
            val fields = element as? JsonObject ?: return@mapNotNull null
            // An element missing any of the four frame numbers is dropped.
            val frame = frameOf(fields["frame"]) ?: return@mapNotNull null
            // Each edge is shifted by the screen origin, then scaled and rounded on its own: frame
            // x 110, width 20, on a screen at x 100 gives left 30 and right 90.
            val bounds = UiBounds(
                ((frame.x - screen.x) * scaleX).roundToInt(),
                ((frame.y - screen.y) * scaleY).roundToInt(),
                ((frame.x + frame.width - screen.x) * scaleX).roundToInt(),
                ((frame.y + frame.height - screen.y) * scaleY).roundToInt(),
            )
            val role = fields.text("role")
            val actions = (fields["actions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // AXPress or a button role is enough, so a disabled image with AXPress is clickable
            // but, by the focus rule below, not focusable.
            val clickable = "AXPress" in actions || role in BUTTON_ROLES
            val editable = role in TEXT_FIELD_ROLES
            // A missing or non-boolean enabled counts as enabled.
            val enabled = (fields["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true
            AccessibilityNode(
                className = role,
                text = fields.text("value"),
                contentDescription = fields.text("label"),
                resourceId = fields.text("identifier"),
                bounds = bounds,
                isClickable = clickable,
                isFocusable = enabled && (clickable || editable),
                isEditable = editable,
                isVisible = bounds.overlaps(display),
            )
        }
    }

    /** The tool reported that macOS has not granted it accessibility access. */
    fun isAccessibilityBlocked(dump: String): Boolean = errorKind(dump) == ACCESS_NOT_GRANTED

    /** The tool printed an error object instead of a hierarchy. */
    fun isErrorDump(dump: String): Boolean = errorKind(dump) != null

    /**
     * An empty error string counts as no error.
     */
    private fun errorKind(dump: String): String? = parseObject(dump)?.text("error")?.ifEmpty { null }

    /**
     * Text that parses but is not an object, such as an array, also gives null; malformed text
     * raises SerializationException, a subclass of IllegalArgumentException.
     */
    private fun parseObject(json: String): JsonObject? = try {
        Json.parseToJsonElement(json) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Missing keys, JSON null and nested values all read as "", so nodes never hold null strings.
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun frameOf(element: JsonElement?): Frame? {
        val fields = element as? JsonObject ?: return null
        fun number(key: String) = (fields[key] as? JsonPrimitive)?.doubleOrNull
        return Frame(number("x") ?: return null, number("y") ?: return null, number("width") ?: return null, number("height") ?: return null)
    }
}
