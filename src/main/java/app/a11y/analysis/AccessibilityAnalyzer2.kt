package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AnalysisPlatform

/**
 * Group / structure related checks + summaries.
 */
object AccessibilityAnalyzer2 {

    /**
     * Emits one LOW finding per custom clickable layout and returns an empty list when none match.
     */
    fun findCustomClickableLayouts(nodes: List<AccessibilityNode>): List<AccessibilityFinding> {
        val findings = mutableListOf<AccessibilityFinding>()

        // Custom layouts that might need focusable=true
        val customClickables = nodes.filter {
            // A node must be clickable, carry neither text nor contentDescription, and not be a
            // redundant container or overlapped by another node.
            it.isClickable &&
            !ElementRules.isRedundantContainer(it) &&
            it.text.isBlank() &&
            it.contentDescription.isBlank() &&
            !ElementRules.isOverlapped(it, nodes)
        }.filter {
            // Only classes whose name contains "Layout" count, so standard widgets and Compose
            // hosts are never reported here even when unlabeled and clickable.
            it.className.contains("Layout") &&
            !it.className.contains("ComposeView")
        }

        customClickables.forEach { node ->
            findings.add(AccessibilityFinding(
                type = AccessibilityFinding.FindingType.CLICKABLE_WITHOUT_FOCUSABLE,
                severity = AccessibilityFinding.Severity.LOW,
                title = "Review: Custom clickable layout",
                description = "Custom Layout marked as clickable may need focusable=\"true\" for " +
                        "keyboard navigation.",
                recommendation = "Ensure android:focusable=\"true\" is set, or use standard button components",
                wcagCriteria = "WCAG 2.1.1 (Level A)",
                elementInfo = ElementRules.describe(node),
                platform = AnalysisPlatform.ANDROID
            ))
        }

        return findings
    }

    /**
     * Every finding is tagged IOS whatever platform the nodes came from, so callers should pass
     * only iOS trees.
     */
    fun findGroupsWithoutTraits(nodes: List<AccessibilityNode>): List<AccessibilityFinding> {
        val findings = mutableListOf<AccessibilityFinding>()

        // Look for iOS AXGroup elements that might need traits
        val genericGroups = nodes.filter {
            // Matches the class name exactly, so any other iOS role or a non-clickable group is
            // never reported.
            it.isClickable &&
            it.className == "AXGroup"
        }

        genericGroups.forEach { node ->
            findings.add(AccessibilityFinding(
                type = AccessibilityFinding.FindingType.TRAITS_MISSING,
                severity = AccessibilityFinding.Severity.MEDIUM,
                title = "Review: Interactive element may need traits",
                description = "Element is interactive but has generic AXGroup role.",
                recommendation = "Set accessibilityTraits (e.g., .button) for proper VoiceOver behavior",
                wcagCriteria = "WCAG 4.1.2 (Level A)",
                elementInfo = ElementRules.describe(node),
                platform = AnalysisPlatform.IOS
            ))
        }

        return findings
    }

    fun collectFindings(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): List<AccessibilityFinding> {
        val findings = mutableListOf<AccessibilityFinding>()

        // Check overall labeling coverage
        val interactiveElements = nodes.filter { it.isClickable || it.isFocusable }
        // A node with only whitespace in both text and contentDescription counts as unlabeled.
        val labeledElements = interactiveElements.filter {
            it.text.isNotBlank() || it.contentDescription.isNotBlank()
        }

        // No coverage finding when the screen has no interactive elements
        if (interactiveElements.isNotEmpty()) {
            // Integer division truncates toward zero: 9 labeled of 10 gives 90 and passes, while
            // 17 of 19 gives 89 and does not.
            val labelCoverage = labeledElements.size * 100 / interactiveElements.size

            // Only good coverage is reported; coverage below 90 produces no finding at all from
            // this method.
            if (labelCoverage >= 90) {
                findings.add(AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.GOOD_PRACTICE,
                    severity = AccessibilityFinding.Severity.INFO,
                    title = "Good: $labelCoverage% of interactive elements have labels",
                    description = "${labeledElements.size} of ${interactiveElements.size} interactive " +
                            "elements have proper text or content descriptions.",
                    recommendation = "Continue maintaining accessibility labels for all interactive elements",
                    wcagCriteria = "WCAG 1.1.1",
                    platform = platform
                ))
            }
        }

        // Check if semantic components are used (Android)
        if (platform == AnalysisPlatform.ANDROID) {
            val buttons = nodes.count { ElementRules.isButton(it) }
            // Counts every focusable node as an input, so focusable buttons are counted in both
            // totals.
            val inputs = nodes.count { it.isFocusable }

            // Either threshold alone is enough: four buttons with no focusable nodes still produce
            // the finding.
            if (buttons > 3 || inputs > 2) {
                findings.add(AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.GOOD_PRACTICE,
                    severity = AccessibilityFinding.Severity.INFO,
                    title = "Good: Using semantic components",
                    description = "Screen uses $buttons button(s) and $inputs input field(s) with " +
                            "proper semantic markup.",
                    recommendation = "Continue using semantic components for better accessibility",
                    platform = platform
                ))
            }
        }

        return findings
    }
}
