package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.scan.PersistedFinding
import ge.devtool.app.a11y.scan.PersistedScanResult

fun AccessibilityScanResult.toPersistedResult(runId: String, scannedAtEpochMs: Long): PersistedScanResult {
    // Read once so the stored value and label come from the same level.
    val wcag = wcagLevel
    // INFO findings are not stored, yet infoCount below still records their number.
    val engineFindings = findings.filterNot { it.severity == AccessibilityFinding.Severity.INFO }
    // The timestamp comes from the caller, not from the scan result.
    return PersistedScanResult(
        runId = runId,
        platform = platform.value,
        complianceScore = complianceScore,
        wcagLevel = wcag.value,
        wcagLevelLabel = wcag.label,
        totalElements = totalElements,
        elementsWithIssues = elementsWithIssues,
        criticalCount = countCritical,
        highCount = countHigh,
        mediumCount = countMedium,
        lowCount = countLow,
        infoCount = countInfo,
        findings = engineFindings.map { finding ->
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
                elementBoundsLeft = finding.elementInfo?.bounds?.left,
                elementBoundsTop = finding.elementInfo?.bounds?.top,
                elementBoundsRight = finding.elementInfo?.bounds?.right,
                elementBoundsBottom = finding.elementInfo?.bounds?.bottom,
                elementIsClickable = finding.elementInfo?.isClickable ?: false,
                elementIsComposeNode = finding.elementInfo?.isComposeNode ?: false,
                elementIsNaf = finding.elementInfo?.isNaf ?: false
            )
        },
        screenshotBase64 = screenshotBase64,
        deviceWidth = deviceWidth,
        deviceHeight = deviceHeight,
        scanTimestampEpochMs = scannedAtEpochMs
    )
}
