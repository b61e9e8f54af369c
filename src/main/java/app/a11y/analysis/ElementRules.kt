package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.math.abs
import kotlin.math.max

/**
 * Matched as substrings of the lowercased class name, so any class name containing one of these
 * words counts as interactive.
 */
private val buttonClassHints = listOf(
    "button",
    "checkbox",
    "switch",
    "radiobutton",
    "imagebutton",
    "floatingactionbutton",
    "chip",
    "tab"
)

val AccessibilityNode.isImage: Boolean
    get() = className.lowercase().let {
        it.contains("imageview") || it.contains("image") || it == "aximage" || it.contains("icon")
    }

val AccessibilityNode.isButton: Boolean
    get() = className.lowercase().let { it.contains("button") || it == "axbutton" }

val AccessibilityNode.isInteractiveType: Boolean
    get() = className.lowercase().let { normalized -> buttonClassHints.any { normalized.contains(it) } }

/**
 * Identical bounds give false: containment plus being larger in at least one dimension. Example:
 * (0,0,100,100) contains (10,10,50,50), but not itself.
 */
fun UiBounds.strictlyContains(other: UiBounds): Boolean {
    val contains = left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom
    val strictly = width > other.width || height > other.height
    return contains && strictly
}

fun UiBounds.overlaps(other: UiBounds): Boolean {
    // Edges that only touch do not count: right == other.left gives false.
    val h = left < other.right && right > other.left
    val v = top < other.bottom && bottom > other.top
    return h && v
}

/**
 * Identity rather than equality, so a node never counts itself but an equal copy is still
 * compared.
 */
fun AccessibilityNode.containsLabeledElement(all: List<AccessibilityNode>): Boolean =
    all.any { other ->
        other !== this && this.bounds.strictlyContains(other.bounds) &&
            (other.text.isNotBlank() || other.contentDescription.isNotBlank())
    }

/**
 * Same test as containsLabeledElement with the roles swapped: another node encloses this one.
 */
fun AccessibilityNode.isContainedByLabeledElement(all: List<AccessibilityNode>): Boolean =
    all.any { other ->
        other !== this && other.bounds.strictlyContains(this.bounds) &&
            (other.text.isNotBlank() || other.contentDescription.isNotBlank())
    }

// True when any of the given bounds strictly contains this node's bounds.
fun AccessibilityNode.overlapsAnyBounds(bounds: List<UiBounds>): Boolean =
    bounds.any { it.strictlyContains(this.bounds) }

fun AccessibilityNode.toElementInfo(): AccessibilityFinding.ElementInfo = AccessibilityFinding.ElementInfo(
    className = className,
    resourceId = resourceId,
    testTag = testTag,
    contentDescription = contentDescription,
    text = text,
    bounds = bounds,
    isClickable = isClickable,
    isFocusable = isFocusable,
    isComposeNode = isComposeNode,
    isNaf = isNaf
)

/** The element rules the analyzers call, each handing on to the extension above that holds it. */
object ElementRules {
    /** Edges this many pixels apart or fewer still count as the same edge. */
    private const val ALIGN_TOLERANCE = 8

    /** Elements this many pixels apart or fewer count as next to each other. */
    private const val ADJACENT_GAP = 24

    fun isImage(node: AccessibilityNode): Boolean = node.isImage

    fun isButton(node: AccessibilityNode): Boolean = node.isButton

    /** A labelled element lies inside [node], and a screen reader reads it for the node. */
    fun hasAccessibleChild(node: AccessibilityNode, nodes: List<AccessibilityNode>): Boolean =
        node.containsLabeledElement(nodes)

    /** A labelled element encloses [node] and speaks for it. */
    fun hasLabelingSibling(node: AccessibilityNode, nodes: List<AccessibilityNode>): Boolean =
        node.isContainedByLabeledElement(nodes)

    /** [node] lies inside one of [bounds], the input fields, whose own label covers it. */
    fun hasLabelNearby(node: AccessibilityNode, bounds: List<UiBounds>): Boolean = node.overlapsAnyBounds(bounds)

    /** The same box give or take a few pixels on every edge, such as a clickable overlay on an image. */
    fun isAlignedWith(a: UiBounds, b: UiBounds): Boolean =
        abs(a.left - b.left) <= ALIGN_TOLERANCE && abs(a.top - b.top) <= ALIGN_TOLERANCE &&
            abs(a.right - b.right) <= ALIGN_TOLERANCE && abs(a.bottom - b.bottom) <= ALIGN_TOLERANCE

    /** Apart by a small gap, side by side in one row or one above the other in one column. */
    fun isAdjacentTo(a: UiBounds, b: UiBounds): Boolean {
        val sameRow = a.top < b.bottom && b.top < a.bottom
        val sameColumn = a.left < b.right && b.left < a.right
        val gapX = max(b.left - a.right, a.left - b.right)
        val gapY = max(b.top - a.bottom, a.top - b.bottom)
        return (sameRow && gapX in 0..ADJACENT_GAP) || (sameColumn && gapY in 0..ADJACENT_GAP)
    }

    /**
     * A node of no interactive type that wraps one of [bounds]: the element inside is the real
     * target. With no bounds given nothing is wrapped.
     */
    fun isRedundantContainer(node: AccessibilityNode, bounds: List<UiBounds> = emptyList()): Boolean =
        !node.isInteractiveType && bounds.any { node.bounds.strictlyContains(it) }

    /** [node] lies inside another clickable element, which takes the touches for it. */
    fun isOverlapped(node: AccessibilityNode, nodes: List<AccessibilityNode>): Boolean =
        node.overlapsAnyBounds(nodes.filter { it !== node && it.isClickable }.map { it.bounds })

    fun overlaps(a: UiBounds, b: UiBounds): Boolean = a.overlaps(b)

    fun describe(node: AccessibilityNode): AccessibilityFinding.ElementInfo = node.toElementInfo()
}
