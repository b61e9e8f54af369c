/*
 * Checks that ScreenHasher.fingerprint depends on a screen's visible strings and not on node
 * order. It also checks that isChanged treats a missing previous fingerprint as a change and
 * compares two fingerprints by their text.
 */
import app.a11y.analysis.AccessibilityNode
import app.a11y.analysis.ScreenHasher
import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ScreenHasherTest {
    private fun node(text: String = "", description: String = "") =
        AccessibilityNode("android.widget.TextView", text = text, contentDescription = description, bounds = UiBounds(0, 0, 10, 10))

    @Test
    fun `the fingerprint changes with the visible text only`() {
        val login = ScreenHasher.fingerprint(listOf(node("Sign in"), node(description = "Back"), node("x")))
        // This equals login even though the order differs, it has a trailing-space copy of "Sign
        // in", and "y" replaces "x". So none of these changes alters the fingerprint.
        val reordered = ScreenHasher.fingerprint(listOf(node(description = "Back"), node("Sign in"), node("Sign in "), node("y")))
        // "Home" replaces "Sign in", so this fingerprint must differ.
        val home = ScreenHasher.fingerprint(listOf(node("Home"), node(description = "Back")))

        assertEquals(login, reordered)
        assertNotEquals(login, home)
        assertTrue(ScreenHasher.isChanged(null, login))
        assertTrue(ScreenHasher.isChanged(login, home))
        assertFalse(ScreenHasher.isChanged(login, reordered))
    }
}
