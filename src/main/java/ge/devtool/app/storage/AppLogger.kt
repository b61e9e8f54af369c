package ge.devtool.app.storage

import java.util.logging.Level
import java.util.logging.Logger

/** Logs through java.util.logging, one logger per tag. */
object AppLogger {
    fun i(tag: String, message: String) = Logger.getLogger(tag).info(message)

    /**
     * With a null error, the message is logged without a stack trace.
     */
    fun w(tag: String, message: String, error: Throwable? = null) = Logger.getLogger(tag).log(Level.WARNING, message, error)
}
