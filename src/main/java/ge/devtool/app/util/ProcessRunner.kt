package ge.devtool.app.util

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/** A command that could not start, ran past its timeout, or exited non-zero when that was not allowed. */
class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** What a finished command wrote, and its exit code. */
class ProcessResult(val exitCode: Int, val stdoutBytes: ByteArray, val stderr: String) {
    val stdout: String get() = stdoutBytes.decodeToString()
}

/** Runs external commands to the end, reading their output while they run. */
object ProcessRunner {

    fun runBlocking(command: List<String>, timeout: Duration, throwOnFailure: Boolean = true): ProcessResult {
        // One deadline covers the wait and both output reads, so the whole call stays within the
        // timeout.
        val deadline = System.nanoTime() + timeout.inWholeNanoseconds
        val process = try {
            ProcessBuilder(command).start()
        } catch (e: IOException) {
            throw ProcessException("Couldn't start ${command.first()}: ${e.message}", e)
        }
        // Standard input is closed so a command that reads input sees its end instead of waiting.
        process.outputStream.close()
        // Both streams are drained at once, so a command writing megabytes never blocks on a full pipe.
        val stdout = drain(process.inputStream)
        val stderr = drain(process.errorStream)
        try {
            // If the process is still running at the deadline, this counts as a timeout.
            if (!process.waitFor(remaining(deadline), TimeUnit.NANOSECONDS)) throw TimeoutException()
            // A read that isn't finished once the deadline has passed throws TimeoutException,
            // which kills the process.
            val result = ProcessResult(
                process.exitValue(),
                stdout.get(remaining(deadline), TimeUnit.NANOSECONDS),
                stderr.get(remaining(deadline), TimeUnit.NANOSECONDS).decodeToString(),
            )
            if (throwOnFailure && result.exitCode != 0) {
                throw ProcessException("${command.first()} exited with ${result.exitCode}: ${result.stderr.trim()}")
            }
            return result
        } catch (e: TimeoutException) {
            // The drain threads are daemons, so one still reading never keeps the JVM alive.
            process.destroyForcibly()
            throw ProcessException("${command.first()} did not finish within $timeout", e)
        } catch (e: ExecutionException) {
            process.destroyForcibly()
            throw ProcessException("Couldn't read the output of ${command.first()}", e)
        }
    }

    /**
     * Same as runBlocking: a non-zero exit throws.
     */
    fun runForBytes(command: List<String>, timeout: Duration): ProcessResult = runBlocking(command, timeout)

    /**
     * Clamped at zero, so a passed deadline means no wait rather than a negative wait.
     */
    private fun remaining(deadline: Long): Long = maxOf(deadline - System.nanoTime(), 0)

    private fun drain(stream: InputStream): FutureTask<ByteArray> =
        FutureTask { stream.use { it.readAllBytes() } }.also { Thread(it, "process-output").apply { isDaemon = true }.start() }
}
