package ge.devtool.app.a11y.scan

import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * Scans the current screen of an Android device or an iOS Simulator, saves the scan as the first
 * step of a new run, and prints the findings and the stored run.
 *
 * Usage: `android <serial>` or `ios <simulator name or UDID>`.
 */
fun main(args: Array<String>) {
    // Exit code 2 means wrong usage. Exit code 1 means the scan failed.
    if (args.size != 2 || args[0] !in setOf("android", "ios")) {
        System.err.println("Usage: ScanExample android <serial> | ios <simulator>")
        exitProcess(2)
    }
    val (platform, device) = args
    val result = runBlocking {
        if (platform == "android") AccessibilityScanner.scanAndroid(device, ::println)
        else IosScanTask(::println, device).runSuspend()
    }
    // The progress lines have already printed the reason.
    if (result.isFailed) exitProcess(1)

    println()
    result.findings.forEach { println("${it.severity.icon} ${it.title} — ${it.elementInfo?.displayLabel ?: "whole screen"}") }

    // The run name includes the current time, so each invocation saves a new run with the single
    // step "home".
    AccessibilityReportStore.saveScan("$platform-${System.currentTimeMillis()}", "home", "$platform $device: home screen", result)
    val runs = AccessibilityReportStore.listReports()
    println()
    println("Stored runs: ${runs.size}")
    // If the first listed run can't be loaded, no steps are printed.
    AccessibilityReportStore.load(runs.first())?.reportsByStep?.forEach { (stepKey, step) ->
        println("  $stepKey: ${step.stepLabel}, score ${step.complianceScore}%, WCAG ${step.wcagLevelIcon} ${step.wcagLevel}")
    }
}
