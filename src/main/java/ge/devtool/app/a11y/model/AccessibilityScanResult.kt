/*
 * Bundles the outcome of one accessibility scan: findings, element counts, compliance score, WCAG
 * level, platform, an optional screenshot and the device size. A non-null failureReason marks the
 * scan as failed.
 */
package ge.devtool.app.a11y.model

data class AccessibilityScanResult(
    val findings: List<AccessibilityFinding>,
    val totalElements: Int,
    val elementsWithIssues: Int,
    val complianceScore: Int,
    val wcagLevel: WcagLevel,
    val platform: AnalysisPlatform,
    /** Base64-encoded screenshot, or null */
    val screenshotBase64: String? = null,
    val deviceWidth: Int = 0,
    val deviceHeight: Int = 0,
    /** Non-null if the scan failed */
    val failureReason: String? = null,
) {
    /**
     * Levels run from best to worst.
     */
    enum class WcagLevel(val label: String, val icon: String) {
        AAA("AAA",     "🏆"),
        AA("AA",       "🥈"),
        A("A",         "🥉"),
        NON_COMPLIANT("Non-compliant", "❌");
    }

    val isFailed: Boolean get() = failureReason != null

    /**
     * Each count helper makes its own pass over findings.
     */
    fun countCritical(): Int = findings.count { it.severity == AccessibilityFinding.Severity.CRITICAL }
    fun countHigh(): Int     = findings.count { it.severity == AccessibilityFinding.Severity.HIGH }
    fun countMedium(): Int   = findings.count { it.severity == AccessibilityFinding.Severity.MEDIUM }
    fun countLow(): Int      = findings.count { it.severity == AccessibilityFinding.Severity.LOW }
    fun countInfo(): Int     = findings.count { it.severity == AccessibilityFinding.Severity.INFO }
}
