package app.a11y.analysis

import ge.devtool.app.devicehierarchy.UiBounds

/** One element of a captured screen, as read from an Android dump or an iOS Simulator dump. */
data class AccessibilityNode(
    val className: String,
    val text: String = "",
    val contentDescription: String = "",
    val resourceId: String = "",
    val testTag: String = "",
    val bounds: UiBounds,
    val isClickable: Boolean = false,
    val isFocusable: Boolean = false,
    val isEditable: Boolean = false,
    val isVisible: Boolean = true,
    val isComposeNode: Boolean = false,
    val isNaf: Boolean = false,
)
