/*
 * Holds one loaded run: its id, creation time and results keyed by step.
 */
package ge.devtool.app.a11y.scan

data class AccessibilityRunReport(
    private val runId: String,
    val createdAt: Long,
    val reportsByStep: Map<String, PersistedScanResult>,
)
