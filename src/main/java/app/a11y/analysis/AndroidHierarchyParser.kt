/*
 * Turns a uiautomator XML dump into a flat list of nodes, one per `node` element. It walks the DOM
 * depth-first, so the list keeps document order. collect passes one flag down the tree, whether an
 * ancestor is a ComposeView, and toNode uses that flag to tell Compose test tags from resource
 * ids, while parseBounds reads each rectangle. Text that is not XML gives an empty list, not an
 * exception.
 */
package app.a11y.analysis

import ge.devtool.app.devicehierarchy.UiBounds
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** Reads a uiautomator window dump into nodes. */
object AndroidHierarchyParser {
    /**
     * Matches "[left,top][right,bottom]" with optional minus signs; "[10,20][300,120]" gives
     * UiBounds(10, 20, 300, 120).
     */
    private val BOUNDS = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    /** Every `node` element in document order; a dump that is not XML gives none. */
    fun parse(xml: String): List<AccessibilityNode> {
        val document = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (e: SAXException) {
            return emptyList()
        } catch (e: IOException) {
            return emptyList()
        }
        // The walk starts at the root with the Compose flag off; a root such as `hierarchy` is
        // walked through but not emitted.
        return mutableListOf<AccessibilityNode>().also { collect(document.documentElement, false, it) }
    }

    private fun collect(element: Element, underCompose: Boolean, into: MutableList<AccessibilityNode>) {
        // A ComposeView keeps its parent's flag, and only its descendants, down to the deepest,
        // are marked as Compose.
        var childrenUnderCompose = underCompose
        if (element.tagName == "node") {
            into += toNode(element, underCompose)
            childrenUnderCompose = underCompose || element.getAttribute("class").contains("ComposeView")
        }
        val children = element.childNodes
        // Text and whitespace children are skipped, and elements of any tag are still recursed
        // into.
        for (i in 0 until children.length) {
            (children.item(i) as? Element)?.let { collect(it, childrenUnderCompose, into) }
        }
    }

    private fun toNode(element: Element, isCompose: Boolean): AccessibilityNode {
        val className = element.getAttribute("class")
        val id = element.getAttribute("resource-id")
        // Compose writes a test tag as the resource id, without the "package:id/" prefix.
        val isTestTag = isCompose && id.isNotEmpty() && !id.contains(":id/")
        // Absent attributes read as empty strings, so a missing clickable means false and a
        // missing visible-to-user means visible.
        return AccessibilityNode(
            className = className,
            text = element.getAttribute("text"),
            contentDescription = element.getAttribute("content-desc"),
            resourceId = if (isTestTag) "" else id,
            testTag = if (isTestTag) id else "",
            bounds = parseBounds(element.getAttribute("bounds")),
            isClickable = element.getAttribute("clickable") == "true",
            isFocusable = element.getAttribute("focusable") == "true",
            isEditable = className.contains("EditText"),
            isVisible = element.getAttribute("visible-to-user") != "false",
            isComposeNode = isCompose,
            isNaf = element.getAttribute("NAF") == "true",
        )
    }

    private fun parseBounds(text: String): UiBounds {
        // Missing or malformed bounds, such as "broken", become the zero rectangle.
        val (left, top, right, bottom) = BOUNDS.find(text)?.destructured ?: return UiBounds(0, 0, 0, 0)
        return UiBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    }
}
