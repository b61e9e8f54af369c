/*
 * Serializable form of a scan result, holding platform and WCAG level as strings, counts as Ints,
 * and findings as PersistedFinding values. Because the last four fields have defaults, input
 * without them still decodes.
 */
package ge.devtool.app.a11y.scan

import kotlinx.serialization.Serializable

@Serializable
data class PersistedScanResult(
    val stepLabel: String,
    val platform: String,
    val complianceScore: Int,
    val wcagLevel: String,
    val wcagLevelIcon: String,
    val totalElements: Int,
    val elementsWithIssues: Int,
    val criticalCount: Int,
    val highCount: Int,
    val mediumCount: Int,
    val lowCount: Int,
    val passedCount: Int,
    val findings: List<PersistedFinding>,
    val screenshotBase64: String? = null,
    val deviceWidth: Int = 0,
    val deviceHeight: Int = 0,
    val scannedAt: Long = 0L,
)
