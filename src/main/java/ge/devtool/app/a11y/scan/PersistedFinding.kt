package ge.devtool.app.a11y.scan

import kotlinx.serialization.Serializable

/**
 * Only the first eight fields lack defaults, so kotlinx.serialization rejects input missing any of
 * them; elementLabel may be null, but its key must still be present.
 */
@Serializable
data class PersistedFinding(
    val type: String,
    val severity: String,
    val severityIcon: String,
    val title: String,
    val description: String,
    val recommendation: String,
    val wcagCriteria: String,
    val elementLabel: String?,
    // Element identifier fields — all default, so input missing these fields
    // still decodes.
    val elementClassName: String = "",
    val elementResourceId: String = "",
    val elementTestTag: String = "",
    val elementContentDescription: String = "",
    val elementText: String = "",
    // Screen bounds — null when not present.
    val boundsLeft: Int? = null,
    val boundsTop: Int? = null,
    val boundsRight: Int? = null,
    val boundsBottom: Int? = null,
    val isClickable: Boolean = false,
    val isComposeNode: Boolean = false,
    val isNaf: Boolean = false,
)
