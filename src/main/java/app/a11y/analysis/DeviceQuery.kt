package app.a11y.analysis

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Lists the booted iOS Simulators through `xcrun simctl`. */
object DeviceQuery {

    /** One simulator: its name as the key, its UDID as the value. */
    class Entry(private val name: String, private val udid: String) {
        fun key(): String = name
        fun value(): String = udid
    }

    /** The arguments to `xcrun` that list the booted simulators as JSON. */
    fun baseArgs(): List<String> = listOf("simctl", "list", "--json", "devices", "booted")

    /** The simulators in the order listed, or null when [text] is not such a list. */
    fun parseEntries(text: String): List<Entry>? {
        // A text that isn't JSON, or has no "devices" object, gives null rather than an empty
        // list.
        val runtimes = try {
            Json.parseToJsonElement(text)
        } catch (e: IllegalArgumentException) {
            return null
        }.let { (it as? JsonObject)?.get("devices") as? JsonObject } ?: return null
        // "devices" maps each runtime to an array of devices. A value that isn't an array counts
        // as empty, and a device missing its name or UDID is skipped.
        return runtimes.values.flatMap { devices -> (devices as? JsonArray).orEmpty() }.mapNotNull { device ->
            val fields = device as? JsonObject ?: return@mapNotNull null
            val name = (fields["name"] as? JsonPrimitive)?.contentOrNull
            val udid = (fields["udid"] as? JsonPrimitive)?.contentOrNull
            if (name != null && udid != null) Entry(name, udid) else null
        }
    }
}
