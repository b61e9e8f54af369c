/*
 * Flags interactive accessibility nodes that are too small to tap. findTouchTargetIssues keeps
 * clickable or focusable nodes, drops some containers and any node lying under a larger clickable
 * element, then grades each remaining node by its smaller and larger bound dimensions in
 * createTouchTargetFinding. The callback gets a status line only when at least one finding exists.
 */
package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AnalysisPlatform

/**
 * Touch target size checks (WCAG 2.5.x).
 */
object TouchTargetAnalyzer {

    fun findTouchTargetIssues(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform,
        updateStatus: (String) -> Unit
    ): List<AccessibilityFinding> {
        // This string only appears in message text; the size thresholds below are fixed pixel
        // values on both platforms.
        val minimumSize = if (platform == AnalysisPlatform.ANDROID) {
            "48x48dp (Material Design)"
        } else {
            "44x44pt (iOS HIG)"
        }

        // Bounds of all focusable elements
        val allBounds = nodes.filter { it.isFocusable }.map { it.bounds }

        // A focusable node passes the second filter whatever ElementRules.isRedundantContainer
        // returns, so only clickable, non-focusable containers can be removed there.
        val filtered = nodes.filter { it.isClickable || it.isFocusable }
            .filter { !ElementRules.isRedundantContainer(it, allBounds) || it.isFocusable }
            .filter { !isOverlappedByLargerElement(it, nodes) }

        val allFindings = filtered.mapNotNull {
            createTouchTargetFinding(it, platform, minimumSize)
        }

        if (allFindings.isNotEmpty()) {
            val critical = allFindings.count { it.severity == AccessibilityFinding.Severity.CRITICAL }
            // The critical count is a subset of the total, so the message reads, for example, 5
            // targets (2 critical).
            updateStatus("   ⚠️ Found ${allFindings.size} small touch targets ($critical critical)")
        }

        return allFindings
    }

    private fun createTouchTargetFinding(
        node: AccessibilityNode,
        platform: AnalysisPlatform,
        minimumSize: String
    ): AccessibilityFinding? {
        val width = node.bounds.width
        val height = node.bounds.height
        // Example: 40×60 gives min 40 and max 60, which is CRITICAL; 40×200 fails the max < 96
        // test and becomes HIGH; 100×120 gives null.
        val minDimension = minOf(width, height)
        val maxDimension = maxOf(width, height)

        return when {
            // Very small - CRITICAL
            minDimension < 48 && maxDimension < 96 -> {
                AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.TOUCH_TARGET_TOO_SMALL,
                    severity = AccessibilityFinding.Severity.CRITICAL,
                    title = "Touch target very small (${width}×${height}px)",
                    description = "Interactive element is much smaller than the recommended " +
                            "$minimumSize minimum. This is difficult to tap accurately.",
                    recommendation = "Increase touch target size to at least $minimumSize for better accessibility",
                    wcagCriteria = "WCAG 2.5.8 (Level AA)",
                    elementInfo = ElementRules.describe(node),
                    platform = platform
                )
            }

            // Small but not tiny - HIGH
            minDimension < 96 -> {
                AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.TOUCH_TARGET_TOO_SMALL,
                    severity = AccessibilityFinding.Severity.HIGH,
                    title = "Touch target small (${width}×${height}px)",
                    description = "Interactive element is smaller than the recommended $minimumSize minimum.",
                    recommendation = "Consider increasing touch target size to at least $minimumSize",
                    wcagCriteria = "WCAG 2.5.5 (Level AAA)",
                    elementInfo = ElementRules.describe(node),
                    platform = platform
                )
            }

            else -> null
        }
    }

    private fun isOverlappedByLargerElement(
        node: AccessibilityNode,
        allNodes: List<AccessibilityNode>
    ): Boolean {
        // The identity check stops a node from hiding itself. Candidates come from every node, not
        // just the filtered ones, and must be clickable. Larger means wider or taller by more than
        // 20 px, so a 30×30 node overlapping a clickable 60×30 one is dropped.
        return allNodes.any { other ->
            other !== node &&
            other.isClickable &&
            ElementRules.overlaps(other.bounds, node.bounds) &&
            (other.bounds.width > node.bounds.width + 20 ||
             other.bounds.height > node.bounds.height + 20)
        }
    }
}
