package app.a11y.analysis

import ge.devtool.app.a11y.model.AnalysisPlatform

/**
 * Immutable snapshot of a single screen.
 */
data class ScreenState(
    val nodes: List<AccessibilityNode>,
    val screenshotBase64: String?,
    val screenshotBytes: ByteArray?,
    val deviceWidth: Int,
    val deviceHeight: Int,
    val platform: AnalysisPlatform,
)
