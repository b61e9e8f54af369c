/*
 * Flattens an accessibility scan result into its persisted form and adds a step label and a scan
 * timestamp, which the result itself does not carry. Enum fields are stored as names, display
 * names or icons. Each stored finding's element details are copied into flat fields, so the saved
 * record holds no nested element object.
 */
package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.scan.PersistedFinding
import ge.devtool.app.a11y.scan.PersistedScanResult

/**
 * Missing element info is handled field by field. Text fields fall back to an empty string and
 * flags fall back to false. The label and the four bounds values stay null, so a finding with no
 * element keeps null bounds rather than a zero-size box.
 */
fun AccessibilityScanResult.toPersistedResult(stepLabel: String, scannedAtEpochMs: Long): PersistedScanResult {
    // INFO findings are not stored, yet passedCount below still records their number.
    val storedFindings = findings.filterNot { it.severity == AccessibilityFinding.Severity.INFO }
    // The severity counts come from the result's own count helpers, not from the filtered list. A
    // result whose findings are all INFO therefore stores an empty findings list but still has its
    // counts filled in.
    return PersistedScanResult(
        stepLabel = stepLabel,
        platform = platform.name,
        complianceScore = complianceScore,
        wcagLevel = wcagLevel.name,
        wcagLevelIcon = wcagLevel.icon,
        totalElements = totalElements,
        elementsWithIssues = elementsWithIssues,
        criticalCount = countCritical(),
        highCount = countHigh(),
        mediumCount = countMedium(),
        lowCount = countLow(),
        passedCount = countInfo(),
        findings = storedFindings.map { finding ->
            PersistedFinding(
                type = finding.type.name,
                severity = finding.severity.displayName,
                severityIcon = finding.severity.icon,
                title = finding.title,
                description = finding.description,
                recommendation = finding.recommendation,
                wcagCriteria = finding.wcagCriteria,
                elementLabel = finding.elementInfo?.displayLabel,
                elementClassName = finding.elementInfo?.className ?: "",
                elementResourceId = finding.elementInfo?.resourceId ?: "",
                elementTestTag = finding.elementInfo?.testTag ?: "",
                elementContentDescription = finding.elementInfo?.contentDescription ?: "",
                elementText = finding.elementInfo?.text ?: "",
                boundsLeft = finding.elementInfo?.bounds?.left,
                boundsTop = finding.elementInfo?.bounds?.top,
                boundsRight = finding.elementInfo?.bounds?.right,
                boundsBottom = finding.elementInfo?.bounds?.bottom,
                isClickable = finding.elementInfo?.isClickable ?: false,
                isComposeNode = finding.elementInfo?.isComposeNode ?: false,
                isNaf = finding.elementInfo?.isNaf ?: false
            )
        },
        screenshotBase64 = screenshotBase64,
        deviceWidth = deviceWidth,
        deviceHeight = deviceHeight,
        scannedAt = scannedAtEpochMs
    )
}
