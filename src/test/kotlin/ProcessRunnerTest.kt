/*
 * Runs real shell commands through ProcessRunner to check four things: a non-zero exit raises
 * ProcessException unless throwOnFailure is false, stdout and stderr are both captured, binary
 * output comes back whole, and both timeouts and commands that cannot start fail.
 */
import ge.devtool.app.util.ProcessException
import ge.devtool.app.util.ProcessRunner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class ProcessRunnerTest {

    @Test
    fun `a non-zero exit fails unless allowed, and its output is still read`() {
        val command = listOf("sh", "-c", "echo out; echo err >&2; exit 3")
        // The assertion on "err" shows the exception message carries the stderr text, so the
        // output was read even though the command failed.
        val error = assertFailsWith<ProcessException> { ProcessRunner.runBlocking(command, 5.seconds) }
        assertTrue("err" in error.message!!)

        val result = ProcessRunner.runBlocking(command, 5.seconds, throwOnFailure = false)
        assertEquals(Triple(3, "out\n", "err\n"), Triple(result.exitCode, result.stdout, result.stderr))
        // 300000 bytes is well past a typical pipe buffer, so getting the exact count back checks
        // that the whole binary stream is read.
        assertEquals(300_000, ProcessRunner.runForBytes(listOf("head", "-c", "300000", "/dev/zero"), 5.seconds).stdoutBytes.size)
    }

    @Test
    fun `a command past its timeout is killed, and one that cannot start fails`() {
        val started = System.nanoTime()
        assertFailsWith<ProcessException> { ProcessRunner.runBlocking(listOf("sleep", "10"), 300.milliseconds) }
        // The 5-second bound is half of sleep's 10 seconds, so passing means the process was
        // killed near its 300 ms timeout rather than waited out.
        assertTrue(System.nanoTime() - started < 5_000_000_000L)
        assertFailsWith<ProcessException> { ProcessRunner.runBlocking(listOf("/no/such/command"), 1.seconds) }
    }
}
