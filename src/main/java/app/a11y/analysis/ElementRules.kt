package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.devicehierarchy.UiBounds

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
