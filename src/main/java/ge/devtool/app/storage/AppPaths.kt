package ge.devtool.app.storage

import java.io.File

/** The app's folders, under the user's home folder. */
object AppPaths {
    /**
     * user.home is read on every call, so setting the property redirects all of the app's folders.
     */
    private fun appDir(): File = File(System.getProperty("user.home"), ".devtool")

    fun accessibilityReportsDir(): File = File(appDir(), "accessibility-reports")

    /** Where helper tools built on this machine are kept. */
    fun toolsDir(): File = File(appDir(), "tools")
}
