/*
 * Converts any value to JSON with one shared Gson instance and parses it back into a given class,
 * so a device can travel as a plain string.
 */
package links

import com.google.gson.Gson

/**
 * Turns devices into the strings that intents and the widget's preferences carry, and back.
 */
object DeviceUrlBuilder {

    val serializer = Serializer()

    class Serializer {
        private val gson = Gson()

        fun serialize(value: Any): String = gson.toJson(value)

        /** Null for a null string. */
        fun <T> deserialize(json: String?, type: Class<T>): T? = gson.fromJson(json, type)
    }
}
