/*
 * Serializable record of a run id and its creation time, under a fixed serial name.
 */
package app.a11y.analysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.a11y.scan.AccessibilityRunIndex")
data class AccessibilityRunIndex(
    val runId: String,
    val createdAt: Long
)
