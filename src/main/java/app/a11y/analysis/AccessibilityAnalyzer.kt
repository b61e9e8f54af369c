/*
 * AccessibilityAnalyzer turns a flat list of AccessibilityNode values into AccessibilityFinding
 * records through independent check functions. Each check receives the whole list, so relational
 * tests from ElementRules (children, siblings, aligned or adjacent bounds) are judged against the
 * same snapshot. On Android, findMissingContentDescriptions skips visible nodes and leaves them to
 * findNafElements, so both checks are needed to cover every node. The object holds no state, and
 * every call builds fresh lists. Only the two label checks write to the log callback, and only
 * when they return something.
 */
package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AnalysisPlatform

// ---------------------------------------------------------------------------
// Accessibility analyser
// ---------------------------------------------------------------------------

object AccessibilityAnalyzer {

    /**
     * Flags elements that Android flagged as "Not Accessible Friendly" (NAF).
     */
    fun findNafElements(
        nodes: List<AccessibilityNode>,
        log: (String) -> Unit
    ): List<AccessibilityFinding> {
        // Keeps visible nodes with blank text and content description that have neither an
        // accessible child nor a labeling sibling in the full list. Clickability does not filter
        // here; it only raises severity.
        val findings = nodes
            .filter { node ->
                node.isVisible &&
                    node.text.isBlank() &&
                    node.contentDescription.isBlank() &&
                    !ElementRules.hasAccessibleChild(node, nodes) &&
                    !ElementRules.hasLabelingSibling(node, nodes)
            }
            .map { node ->
                val isImage = ElementRules.isImage(node)
                // Image takes precedence over button, so a node matching both rules is titled
                // "Image".
                val elementType = if (isImage) "Image" else if (ElementRules.isButton(node)) "Button" else "Element"

                // Severity is CRITICAL only for a clickable image; every other match, clickable or
                // not, is HIGH.
                AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.MISSING_CONTENT_DESC,
                    severity = if (isImage && node.isClickable)
                        AccessibilityFinding.Severity.CRITICAL
                    else
                        AccessibilityFinding.Severity.HIGH,
                    title = "$elementType flagged as not accessible (NAF)",
                    description = "Android's uiautomator marked this " +
                        "${node.className.substringAfterLast(".")} as 'Not Accessible Friendly'. " +
                        "The element is interactive but neither it nor its descendants provide " +
                        "a speakable label for screen readers.",
                    recommendation = "Add android:contentDescription=\"…\" or use " +
                        "Modifier.contentDescription(\"…\") in Compose. " +
                        "For purely decorative images set android:importantForAccessibility=\"no\".",
                    wcagCriteria = "WCAG 1.1.1 (Level A)",
                    elementInfo = ElementRules.describe(node),
                    platform = AnalysisPlatform.ANDROID,
                )
            }
        // Logs only when something was found, so a clean screen produces no log line.
        if (findings.isNotEmpty()) {
            log("   ⚠️ Found ${findings.size} elements flagged as NAF (Not Accessible Friendly) by Android")
        }
        return findings
    }

    /**
     * Finds clickable images, clickable elements and input fields that are missing labels.
     */
    fun findMissingContentDescriptions(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform,
        log: (String) -> Unit
    ): List<AccessibilityFinding> {
        // Editable bounds are gathered once and reused for every candidate. In the filter below,
        // Android keeps only invisible nodes, while other platforms keep all nodes. Editable nodes
        // are never dropped by the nearby-label test. A non-editable node is dropped when
        // ElementRules finds a label near any editable bounds. For example, a visible Android node
        // is skipped even if unlabeled.
        val editableBounds = nodes.filter { it.isEditable }.map { it.bounds }
        // On Android, visible elements were already reported by the NAF pass and are skipped here
        val unlabeled = nodes.filter { node ->
            (platform != AnalysisPlatform.ANDROID || !node.isVisible)
                && !(!node.isEditable && ElementRules.hasLabelNearby(node, editableBounds))
                && node.contentDescription.isBlank()
                && node.text.isBlank()
        }
        // The image and label helpers exclude each other, as do the label and input helpers. A
        // node therefore yields at most two findings, which happens only for an editable clickable
        // image.
        val findings = unlabeled.flatMap { node ->
            listOfNotNull(
                clickableImageFinding(node, nodes, platform),
                clickableLabelFinding(node, nodes, platform),
                inputFieldFinding(node, nodes, platform)
            )
        }
        // The logged count is findings, not nodes, so one node can add two.
        if (findings.isNotEmpty()) {
            log("   ⚠️ Found ${findings.size} elements missing content descriptions")
        }
        return findings
    }

    /**
     * Returns null unless the node is a clickable image. It also returns null when a labeling
     * sibling or a labeled overlapping clickable exists. Only the recommendation text depends on
     * the platform.
     */
    private fun clickableImageFinding(
        node: AccessibilityNode,
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): AccessibilityFinding? {
        if (!ElementRules.isImage(node) || !node.isClickable) return null
        if (ElementRules.hasLabelingSibling(node, nodes) || hasLabeledDuplicate(node, nodes)) return null
        return AccessibilityFinding(
            type = AccessibilityFinding.FindingType.MISSING_CONTENT_DESC,
            severity = AccessibilityFinding.Severity.CRITICAL,
            title = "Clickable image missing content description",
            description = "Clickable image (${node.className.substringAfterLast(".")}) " +
                "has no content description for screen readers.",
            recommendation = if (platform == AnalysisPlatform.ANDROID)
                "Add android:contentDescription or use Modifier.contentDescription() in Compose"
            else
                "Set accessibilityLabel property",
            wcagCriteria = "WCAG 1.1.1 (Level A)",
            elementInfo = ElementRules.describe(node),
            platform = platform,
        )
    }

    /**
     * Covers clickable nodes that are neither editable nor images. Any accessible child counts as
     * a label and suppresses the finding.
     */
    private fun clickableLabelFinding(
        node: AccessibilityNode,
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): AccessibilityFinding? {
        if (!node.isClickable || node.isEditable || ElementRules.isImage(node)) return null
        if (ElementRules.hasAccessibleChild(node, nodes)) return null
        return AccessibilityFinding(
            type = AccessibilityFinding.FindingType.MISSING_CONTENT_DESC,
            severity = AccessibilityFinding.Severity.HIGH,
            title = "Clickable element missing accessible label",
            description = "Interactive element (${node.className.substringAfterLast(".")}) " +
                "has no text, content description, or accessible children.",
            recommendation = if (platform == AnalysisPlatform.ANDROID)
                "Add text content, contentDescription, or ensure child elements have accessible labels"
            else
                "Add accessibilityLabel or accessibilityIdentifier to this element",
            wcagCriteria = "WCAG 1.1.1 (Level A)",
            elementInfo = ElementRules.describe(node),
            platform = platform,
        )
    }

    /**
     * Covers editable nodes. An accessible child or a nearby TextView with text counts as a label.
     * The recommendation text is the same on every platform.
     */
    private fun inputFieldFinding(
        node: AccessibilityNode,
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): AccessibilityFinding? {
        if (!node.isEditable) return null
        if (ElementRules.hasAccessibleChild(node, nodes)) return null
        if (hasAdjacentTextView(node, nodes)) return null
        return AccessibilityFinding(
            type = AccessibilityFinding.FindingType.MISSING_CONTENT_DESC,
            severity = AccessibilityFinding.Severity.MEDIUM,
            title = "Input field may lack accessible label",
            description = "Input field has no visible label, hint, or contentDescription.",
            recommendation = "Add a placeholder/hint text or use Modifier.semantics { contentDescription = \"...\" }",
            wcagCriteria = "WCAG 1.3.1 (Level A)",
            elementInfo = ElementRules.describe(node),
            platform = platform,
        )
    }

    /**
     * Only the first other clickable node with aligned bounds is treated as the duplicate, and
     * later aligned clickables are ignored. If it has no label of its own, any non-image node
     * aligned with the duplicate that carries text or a description still counts. The duplicate
     * itself cannot satisfy that second scan, because its labels were just found blank.
     */
    private fun hasLabeledDuplicate(node: AccessibilityNode, nodes: List<AccessibilityNode>): Boolean {
        val dup = nodes.firstOrNull {
            it !== node && it.isClickable && ElementRules.isAlignedWith(it.bounds, node.bounds)
        } ?: return false
        if (dup.text.isNotBlank() || dup.contentDescription.isNotBlank()) return true
        return nodes.any {
            it !== node && !ElementRules.isImage(it) &&
                ElementRules.isAlignedWith(dup.bounds, it.bounds) &&
                (it.text.isNotBlank() || it.contentDescription.isNotBlank())
        }
    }

    /**
     * Matches any other node whose class name contains "TextView", ignoring case, and whose text
     * is non-blank. Its bounds must be aligned with or adjacent to the field's bounds.
     */
    private fun hasAdjacentTextView(node: AccessibilityNode, nodes: List<AccessibilityNode>): Boolean =
        nodes.any {
            it !== node && it.text.isNotBlank() &&
                it.className.contains("TextView", ignoreCase = true) &&
                (ElementRules.isAlignedWith(node.bounds, it.bounds) ||
                    ElementRules.isAdjacentTo(node.bounds, it.bounds))
        }

    /**
     * The filters run in order, and the last one requires the exact class "android.widget.Button".
     * A clickable, unlabeled FrameLayout passes the first three filters but is dropped there.
     * Unlike the label checks, this one does not log.
     */
    fun findEmptyButtons(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): List<AccessibilityFinding> {
        return nodes
            .filter { (it.isClickable || ElementRules.isButton(it)) && !ElementRules.isImage(it) }
            .filter { it.text.isBlank() && it.contentDescription.isBlank() }
            .filter { !ElementRules.hasAccessibleChild(it, nodes) }
            .filter { it.className == "android.widget.Button" }
            .map { node ->
                AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.EMPTY_TEXT,
                    severity = AccessibilityFinding.Severity.HIGH,
                    title = "Button with no text or label",
                    description = "Button element has no visible text or accessibility label.",
                    recommendation = "Add text content or contentDescription to the button",
                    wcagCriteria = "WCAG 1.3.1 (Level A)",
                    elementInfo = ElementRules.describe(node),
                    platform = platform,
                )
            }
    }

    /**
     * Only clickable nodes with a non-blank description take part. They are grouped by lowercased,
     * trimmed text, so "Close " and "close" fall into one group.
     */
    fun findDuplicateDescriptions(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): List<AccessibilityFinding> {
        val descriptionGroups = nodes
            .filter { it.contentDescription.isNotBlank() && it.isClickable }
            .groupBy { it.contentDescription.lowercase().trim() }

        // Groups are reported only when they have at least two members and the key is longer than
        // one character. A pair described as " x " is therefore ignored. Each group yields one
        // finding, which describes only its first element in list order.
        return descriptionGroups
            .filter { (_, elements) -> elements.size > 1 }
            .filter { (desc, _) -> desc.length > 1 }
            .map { (desc, elements) ->
                AccessibilityFinding(
                    type = AccessibilityFinding.FindingType.DUPLICATE_DESCRIPTIONS,
                    severity = AccessibilityFinding.Severity.MEDIUM,
                    title = "Duplicate content descriptions",
                    description = "${elements.size} clickable elements share the same description: \"$desc\"",
                    recommendation = "Use unique descriptions to help users distinguish between elements",
                    wcagCriteria = "WCAG 2.4.6 (Level AA)",
                    elementInfo = ElementRules.describe(elements.first()),
                    platform = platform,
                )
            }
    }

    // Group / structure related checks + summaries.

    fun findCustomClickableLayouts(nodes: List<AccessibilityNode>): List<AccessibilityFinding> {
        // Every match is reported as ANDROID with LOW severity, whatever platform the nodes came
        // from.
        val findings = mutableListOf<AccessibilityFinding>()

        // Custom layouts that might need focusable=true
        val customClickables = nodes.filter {
            it.isClickable &&
            !ElementRules.isRedundantContainer(it) &&
            it.text.isBlank() &&
            it.contentDescription.isBlank() &&
            !ElementRules.isOverlapped(it, nodes)
        }.filter {
            // The class-name test is case-sensitive. "LinearLayout" matches, "linearlayout" would
            // not, and any name containing "ComposeView" is excluded.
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
     * Selects clickable nodes whose class name is exactly "AXGroup". Each becomes a MEDIUM finding
     * fixed to IOS.
     */
    fun findGroupsWithoutTraits(nodes: List<AccessibilityNode>): List<AccessibilityFinding> {
        val findings = mutableListOf<AccessibilityFinding>()

        // Look for iOS AXGroup elements that might need traits
        val genericGroups = nodes.filter {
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

    /**
     * Produces only INFO "good practice" findings. Gaps are reported by the other checks, not
     * here.
     */
    fun collectFindings(
        nodes: List<AccessibilityNode>,
        platform: AnalysisPlatform
    ): List<AccessibilityFinding> {
        val findings = mutableListOf<AccessibilityFinding>()

        // Check overall labeling coverage
        val interactiveElements = nodes.filter { it.isClickable || it.isFocusable }
        val labeledElements = interactiveElements.filter {
            it.text.isNotBlank() || it.contentDescription.isNotBlank()
        }

        // No coverage finding when the screen has no interactive elements
        if (interactiveElements.isNotEmpty()) {
            // Integer division truncates the percentage. 9 of 10 labeled gives 90 and is reported,
            // while 17 of 19 gives 89 and is not. The isNotEmpty guard above prevents division by
            // zero.
            val labelCoverage = labeledElements.size * 100 / interactiveElements.size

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
            // Counts every focusable node as an "input", not only editable fields.
            val inputs = nodes.count { it.isFocusable }

            // Either count alone can trigger the finding. Four buttons with no focusables
            // qualifies, while three buttons with two focusables does not. No WCAG criterion is
            // passed for this finding.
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
