/*
 * Serializable pair of a step key and its scan result, under a fixed serial name.
 */
package app.a11y.analysis

import ge.devtool.app.a11y.scan.PersistedScanResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.a11y.scan.PersistedStep")
data class PersistedStep(
    val stepKey: String,
    val result: PersistedScanResult
)
