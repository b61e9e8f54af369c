package ge.devtool.app.a11y.model

/**
 * Platform an accessibility analysis ran against.
 */
enum class AnalysisPlatform(val label: String, val icon: String) {
    /**
     * Tags which platform a finding or scan result belongs to.
     */
    ANDROID("Android", "🤖"),
    IOS("iOS", "🍎");
}
