package ge.devtool.app.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Runs `adb` from PATH against one device. */
object AdbCommandRunner {
    private val EXEC_OUT_TIMEOUT = 30.seconds

    /** `adb -s <deviceId> exec-out <args>`: the command's raw output, such as a PNG. */
    fun execOut(deviceId: String, vararg args: String): Result<ByteArray> = runCatching {
        ProcessRunner.runForBytes(listOf("adb", "-s", deviceId, "exec-out") + args, EXEC_OUT_TIMEOUT).stdoutBytes
    }

    /** `adb -s <deviceId> shell <command>`: the command's text output. */
    fun shell(deviceId: String, command: String, timeout: Duration): Result<String> = runCatching {
        // The command is passed to the device shell as a single argument, and that shell splits
        // it.
        ProcessRunner.runBlocking(listOf("adb", "-s", deviceId, "shell", command), timeout).stdout
    }
}
