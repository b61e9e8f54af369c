package app.a11y.analysis

import java.security.MessageDigest

/**
 * Cheap screen-change detection: hash the set of visible text.
 */
object ScreenHasher {

    /**
     * SHA-256 hash over sorted, de-duplicated text/contentDescription
     * values of the accessibility tree.
     */
    fun fingerprint(nodes: List<AccessibilityNode>): String {
        // Sorting and de-duplicating make the hash independent of node order and repeats;
        // single-character and blank strings are dropped, so changes to them alone do not alter
        // the fingerprint.
        val textContent = nodes
            .flatMap { listOf(it.text.trim(), it.contentDescription.trim()) }
            .filter { it.isNotBlank() && it.length > 1 }
            .distinct()
            .sorted()
            .joinToString("\n")

        // With no qualifying text the input is empty, so all such screens share one fingerprint.
        return sha256Hex(textContent)
    }

    /** Compare two hashes — true when the screen has changed. */
    fun isChanged(previous: String?, current: String): Boolean = previous != current

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte is written as two lowercase hex digits, giving a 64-character string.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
