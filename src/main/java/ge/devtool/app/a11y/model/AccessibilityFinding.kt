/*
 * Describes one accessibility result from an analysis: its category, severity, display text, an
 * optional WCAG reference and an optional snapshot of the UI element involved. Severity and
 * FindingType carry display data (name or label, emoji icon and, for severity, a color), so a
 * finding can be rendered without extra lookups. ElementInfo holds element attributes and derives
 * a short label from them.
 */
package ge.devtool.app.a11y.model

import ge.devtool.app.devicehierarchy.UiBounds

data class AccessibilityFinding(
    val type: FindingType,
    val severity: Severity,
    val title: String,
    val description: String,
    /** Suggested fix for a developer */
    val recommendation: String,
    /** WCAG criteria reference, e.g. "WCAG 2.1 SC 1.1.1 Non-text Content (A)" */
    val wcagCriteria: String = "",
    /** The UI element this finding relates to, if any */
    val elementInfo: ElementInfo? = null,
    val platform: AnalysisPlatform,
) {

    // ── Severity ──────────────────────────────────────────────────────────────

    enum class Severity(val displayName: String, val icon: String, val colorArgb: Long) {
        /**
         * Severities are declared from most to least severe, so ordinal order ranks CRITICAL
         * first. Colors are ARGB values whose top byte FF means fully opaque; 0xFFEF4444 exceeds
         * Int.MAX_VALUE, so the literal is a Long.
         */
        CRITICAL("Critical", "🔴", 0xFFEF4444),
        HIGH("High",         "🟠", 0xFFF97316),
        MEDIUM("Medium",     "🟡", 0xFFF59E0B),
        LOW("Low",           "🟢", 0xFF22C55E),
        /**
         * INFO comes last, so sorting by ordinal puts informational findings after every real
         * issue.
         */
        INFO("Info",         "ℹ️",  0xFF888888);
    }

    // ── Finding type ──────────────────────────────────────────────────────────

    enum class FindingType(val label: String, val icon: String) {
        MISSING_CONTENT_DESC("Missing Content Description",        "🏷️"),
        MISSING_LABEL("Missing Label",                             "📝"),
        EMPTY_TEXT("Empty Text on Interactive Element",            "📭"),
        DUPLICATE_DESCRIPTIONS("Duplicate Descriptions",          "♊"),
        TOUCH_TARGET_TOO_SMALL("Touch Target Too Small",          "👆"),
        TOUCH_TARGETS_OVERLAP("Overlapping Touch Targets",        "🔀"),
        LOW_CONTRAST("Insufficient Color Contrast",               "🎨"),
        MISSING_ROLE("Missing Accessibility Role",                "🎭"),
        INCORRECT_ROLE("Incorrect Accessibility Role",            "⚠️"),
        NOT_FOCUSABLE("Interactive Element Not Focusable",        "🎯"),
        FOCUS_TRAP("Potential Focus Trap",                        "🪤"),
        NESTED_SCROLLABLES("Nested Scrollable Containers",        "📜"),
        DEEP_HIERARCHY("Deeply Nested Hierarchy",                 "🌳"),
        TRAITS_MISSING("Missing Accessibility Traits",            "🍎"),
        IMPORTANTFORACCESSIBILITY_NO("Marked Not Important for Accessibility", "🤖"),
        CLICKABLE_WITHOUT_FOCUSABLE("Clickable but Not Focusable","🖱️"),
        // Positive
        GOOD_PRACTICE("Good Accessibility Practice",             "✅"),
        /**
         * GOOD_PRACTICE and COMPLIANT mark positive results rather than problems.
         */
        COMPLIANT("WCAG Compliant",                               "✓"),
    }

    // ── Element info ──────────────────────────────────────────────────────────

    data class ElementInfo(
        val className: String,
        val resourceId: String = "",
        val testTag: String = "",
        val contentDescription: String = "",
        val text: String = "",
        val bounds: UiBounds? = null,
        val isClickable: Boolean = false,
        val isFocusable: Boolean = false,
        val isEnabled: Boolean = true,
        val isComposeNode: Boolean = false,
        val isNaf: Boolean = false,
    ) {
        /** Short human-readable label for display */
        val displayLabel: String get() = when {
            // Picks the first non-blank field in this order; whitespace-only values fall through.
            // For example, text "OK" gives "\"OK\"", resourceId "com.app:id/submit" gives
            // "submit", and with everything else blank, className "android.widget.Button" gives
            // "Button".
            text.isNotBlank()               -> "\"$text\""
            testTag.isNotBlank()            -> "#$testTag"
            contentDescription.isNotBlank() -> "[$contentDescription]"
            resourceId.isNotBlank()         -> resourceId.substringAfterLast("/")
            else                            -> className.substringAfterLast(".")
        }
    }

    /**
     * A companion with no members still lets companion extension functions be declared on
     * AccessibilityFinding.
     */
    companion object
}
