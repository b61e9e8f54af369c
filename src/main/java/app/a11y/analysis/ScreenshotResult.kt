package app.a11y.analysis

/** A captured screenshot; the image fields are null when the capture failed. */
data class ScreenshotResult(
    val screenshotBase64: String?,
    val screenshotBytes: ByteArray?,
    val deviceWidth: Int,
    val deviceHeight: Int,
)
