/*
 * Estimates text colour contrast from a screenshot and turns low-contrast text into accessibility
 * findings. analyze decodes the image and scales node bounds into image pixels. For each text
 * node, createFinding calls sampleContrast, which reads a centred pixel window through
 * samplePixels and readPixels, groups the pixels with quantize and picks a background and a
 * foreground cluster. contrastRatio then rates the pair using relativeLuminance and linearize. The
 * object keeps no state between calls.
 */
package app.a11y.analysis

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AnalysisPlatform
import ge.devtool.app.devicehierarchy.UiBounds
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Locale
import javax.imageio.ImageIO

/**
 * Heuristic color-contrast estimation using the captured screenshot.
 *
 * Samples the pixel distribution inside each text node's bounds and uses the
 * dominant color cluster as the background and the most contrasting remaining
 * cluster as the foreground. This is a best-effort estimate rather than a
 * pixel-perfect WCAG implementation.
 */
internal object ContrastAnalyzer {

    /**
     * Result of sampling one node; confidence lies in 0..1 as the mean of three partial scores.
     */
    private data class ContrastSample(
        val foreground: Int,
        val background: Int,
        val confidence: Double
    )

    fun analyze(
        screenshotBytes: ByteArray?,
        nodes: List<AccessibilityNode>,
        imageWidth: Int,
        imageHeight: Int,
        platform: AnalysisPlatform,
        output: (String) -> Unit
    ): List<AccessibilityFinding> {
        /**
         * Null, empty or undecodable bytes yield an empty list and no output line.
         */
        val image = decodeImage(screenshotBytes) ?: return emptyList()

        /**
         * Converts hierarchy coordinates to image pixels, for example a 1080-pixel image with
         * imageWidth 540 gives 2.0; maxOf keeps a zero dimension from dividing by zero.
         */
        val scaleX = image.width.toFloat() / maxOf(imageWidth, 1)
        val scaleY = image.height.toFloat() / maxOf(imageHeight, 1)

        val textNodes = nodes.filter {
            // Size limits are in hierarchy units, before scaling.
            it.text.isNotBlank() && it.bounds.width > 8 && it.bounds.height > 8
        }

        val findings = textNodes.mapNotNull { node ->
            createFinding(node = node, image = image, scaleX = scaleX, scaleY = scaleY, platform = platform)
        }

        if (findings.isNotEmpty()) {
            output("   🎨 Found ${findings.size} low-contrast text element${if (findings.size == 1) "" else "s"}")
        }

        return findings
    }

    private fun decodeImage(screenshotBytes: ByteArray?): BufferedImage? {
        if (screenshotBytes == null || screenshotBytes.isEmpty()) return null
        return try {
            ImageIO.read(ByteArrayInputStream(screenshotBytes))
        } catch (_: Exception) {
            null
        }
    }

    private fun createFinding(
        node: AccessibilityNode,
        image: BufferedImage,
        scaleX: Float,
        scaleY: Float,
        platform: AnalysisPlatform
    ): AccessibilityFinding? {
        val bounds = node.bounds
        val sample = sampleContrast(image, bounds, scaleX, scaleY) ?: return null
        // Samples scoring below 0.45 are dropped silently rather than reported.
        if (sample.confidence < 0.45) return null

        val ratio = contrastRatio(sample.background, sample.foreground)
        // Large text is judged only by bounds height in hierarchy units. A 3.5 ratio passes at
        // height 50 (needs 3.0) but fails at height 30 (needs 4.5), giving a MEDIUM finding.
        val isLargeText = bounds.height >= 48
        val requiredRatio = if (isLargeText) 3.0 else 4.5
        if (ratio >= requiredRatio) return null

        val ratioText = String.format(Locale.getDefault(Locale.Category.FORMAT), "%.2f", ratio)
        val requiredText = String.format(Locale.getDefault(Locale.Category.FORMAT), "%.1f", requiredRatio)

        // Any ratio under 3.0 is HIGH whatever the text size.
        val severity = if (ratio < 3.0) {
            AccessibilityFinding.Severity.HIGH
        } else {
            AccessibilityFinding.Severity.MEDIUM
        }
        val textSize = if (isLargeText) "large" else "normal"

        return AccessibilityFinding(
            type = AccessibilityFinding.FindingType.LOW_CONTRAST,
            severity = severity,
            title = "Low contrast ratio: ${ratioText}:1 (min ${requiredText}:1)",
            description = "Text \"${node.text.take(40)}\" has a contrast ratio of ${ratioText}:1, which is below the WCAG AA minimum of ${requiredText}:1 for $textSize text.",
            recommendation = "Increase the contrast between the text colour and its background. Use a contrast ratio of at least 4.5:1 for body text or 3:1 for large text (≥18pt / ≥14pt bold).",
            wcagCriteria = "WCAG 1.4.3 (Level AA)",
            elementInfo = ElementRules.describe(node),
            platform = platform
        )
    }

    private fun sampleContrast(
        image: BufferedImage,
        bounds: UiBounds,
        scaleX: Float,
        scaleY: Float
    ): ContrastSample? {
        val pixels = samplePixels(image, bounds, scaleX, scaleY)
        // Fewer than 12 pixels is too small to cluster.
        if (pixels.size < 12) return null

        // Pixels whose colours differ only in the low four bits of each channel share a cluster,
        // so at least two distinct clusters are needed.
        val clusters = pixels.groupBy(::quantize)
        if (clusters.size < 2) return null

        val sampleSize = pixels.size.toDouble()
        // The largest cluster is taken as background and must cover at least a quarter of the
        // sample.
        val backgroundEntry = clusters.maxByOrNull { it.value.size } ?: return null
        val background = averageColor(backgroundEntry.value)
        val backgroundShare = backgroundEntry.value.size / sampleSize
        if (backgroundShare < 0.25) return null

        // Filters out stray clusters, for example 2000 pixels require 8 members; small windows
        // still require 4.
        val minimumForegroundCount = maxOf(4, pixels.size / 250)
        val foregroundEntry = clusters
            .filterKeys { it != backgroundEntry.key }
            .filterValues { it.size >= minimumForegroundCount }
            .maxByOrNull { contrastRatio(background, averageColor(it.value)) }
            ?: return null
        val foreground = averageColor(foregroundEntry.value)
        val foregroundShare = foregroundEntry.value.size / sampleSize
        // A foreground above 40% suggests no clear text-on-background split.
        if (foregroundShare > 0.4) return null

        val rawRatio = contrastRatio(background, foreground)
        // Example: background share 0.6, foreground share 0.06 scoring 0.5, and ratio 4.0 scoring
        // 0.5, average about 0.53, which passes the 0.45 cut.
        val confidence = listOf(
            minOf(backgroundShare, 1.0),
            minOf(foregroundShare / 0.12, 1.0),
            ((rawRatio - 1.0) / 6.0).coerceIn(0.0, 1.0)
        ).average()

        return ContrastSample(foreground = foreground, background = background, confidence = confidence)
    }

    private fun samplePixels(
        image: BufferedImage,
        bounds: UiBounds,
        scaleX: Float,
        scaleY: Float
    ): List<Int> {
        // Clamping keeps the window at least one pixel wide and tall and inside the image.
        val sx = (bounds.left * scaleX).toInt().coerceIn(0, image.width - 1)
        val sy = (bounds.top * scaleY).toInt().coerceIn(0, image.height - 1)
        val ex = (bounds.right * scaleX).toInt().coerceIn(sx + 1, image.width)
        val ey = (bounds.bottom * scaleY).toInt().coerceIn(sy + 1, image.height)

        val boundsWidth = maxOf(ex - sx, 1)
        val boundsHeight = maxOf(ey - sy, 1)
        // Takes 72% of the width to trim edges, but at least 18 pixels (or the full width if
        // narrower) and never more than the width. For example, 100 gives 72 and 20 gives 18;
        // height uses 60% and 12 the same way.
        val sampleWidth = boundsWidth.coerceAtMost(maxOf(18, (boundsWidth * 0.72f).toInt())).coerceAtLeast(minOf(boundsWidth, 18))
        val sampleHeight = boundsHeight.coerceAtMost(maxOf(12, (boundsHeight * 0.60f).toInt())).coerceAtLeast(minOf(boundsHeight, 12))

        // Centres the reduced window inside the bounds.
        val centeredStartX = (sx + (boundsWidth - sampleWidth) / 2).coerceIn(0, image.width - 1)
        val centeredStartY = (sy + (boundsHeight - sampleHeight) / 2).coerceIn(0, image.height - 1)

        return readPixels(image, centeredStartX, centeredStartY, sampleWidth, sampleHeight)
    }

    private fun readPixels(
        image: BufferedImage,
        startX: Int,
        startY: Int,
        width: Int,
        height: Int
    ): List<Int> {
        val values = ArrayList<Int>(width * height)
        // Loops stop at the image edge, so the list may hold fewer than width * height values.
        for (x in maxOf(startX, 0) until minOf(startX + width, image.width)) {
            for (y in maxOf(startY, 0) until minOf(startY + height, image.height)) {
                values.add(image.getRGB(x, y))
            }
        }
        return values
    }

    /**
     * Alpha is kept whole while each colour channel keeps only its top four bits.
     */
    private fun quantize(color: Int): Int {
        val a = (color ushr 24) and 0xFF
        val r = ((color ushr 16) and 0xFF) and 0xF0
        val g = ((color ushr 8) and 0xFF) and 0xF0
        val b = (color and 0xFF) and 0xF0
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Per-channel mean including alpha; an empty list gives 0.
     */
    private fun averageColor(colors: List<Int>): Int {
        if (colors.isEmpty()) return 0
        val a = colors.map { (it ushr 24) and 0xFF }.average().toInt().coerceIn(0, 255)
        val r = colors.map { (it ushr 16) and 0xFF }.average().toInt().coerceIn(0, 255)
        val g = colors.map { (it ushr 8) and 0xFF }.average().toInt().coerceIn(0, 255)
        val b = colors.map { it and 0xFF }.average().toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * The 0xFF masks drop alpha, so transparency does not affect luminance.
     */
    private fun relativeLuminance(color: Int): Double {
        val r = ((color shr 16) and 0xFF) / 255.0
        val g = ((color shr 8) and 0xFF) / 255.0
        val b = (color and 0xFF) / 255.0

        val rl = linearize(r)
        val gl = linearize(g)
        val bl = linearize(b)

        return 0.2126 * rl + 0.7152 * gl + 0.0722 * bl
    }

    /**
     * Result ranges from 1 to 21, for example white against black gives 1.05 / 0.05 = 21.
     */
    private fun contrastRatio(color1: Int, color2: Int): Double {
        val l1 = relativeLuminance(color1)
        val l2 = relativeLuminance(color2)
        val lighter = maxOf(l1, l2)
        val darker = minOf(l1, l2)
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * Converts an sRGB channel in 0..1 to linear light, with a straight segment near zero.
     */
    private fun linearize(value: Double): Double =
        if (value <= 0.04045) value / 12.92
        else Math.pow((value + 0.055) / 1.055, 2.4)
}
