package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these keys get floor coercion; all other keys follow the generic JSON shape rules.
 */
private const val MIN_FLOOR_KEY = "minFloor"
private const val MIN_FLOORS_KEY = "minFloors"

/**
 * Coerces a single `minFloor` value (a number or a numeric string) to a [Double], or returns `null`
 * when it isn't a usable floor. A usable floor is a finite, non-negative number.
 */
private fun coerceFloor(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull()
    else -> null
}?.takeIf { it.isFinite() && it >= 0.0 }

/**
 * Parses and coerces a `minFloors` value into a list of non-negative [Double] floors, or `null`
 * when the value is missing, malformed, or contains any entry that isn't a usable floor.
 * The caller logs a warning for `null`.
 */
private fun coerceFloors(value: Any?): List<Double>? {
    // A string is parsed as JSON array text, e.g. "[0.5, \"1\"]" gives [0.5, 1.0].
    val elements: List<Any?> = when (value) {
        is Iterable<*> -> value.toList()
        is Array<*> -> value.toList()
        is DoubleArray -> value.toList()
        is FloatArray -> value.toList()
        is IntArray -> value.toList()
        is LongArray -> value.toList()
        is String -> value.trim().ifEmpty { return null }
            .let { runCatching { JSONArray(it) }.getOrNull() }?.let { arr -> List(arr.length()) { arr.get(it) } }
            ?: return null
        else -> return null
    }
    // An empty list counts as invalid, so minFloors [] is dropped with a warning.
    if (elements.isEmpty()) return null
    // One bad entry, e.g. -1 or NaN, rejects the whole list.
    return elements.map { coerceFloor(it) ?: return null }
}

/**
 * Coerces a publisher `local_extra_parameters` value for [key] into the JSON-compatible type to send
 * on the wire, or null (dropping the value in the caller) when it has no sensible encoding. Floor
 * inputs are coerced to plain floor values. Other scalars pass through; otherwise we allow freeform
 * values only when they are simple JSON-compatible shapes (no POJOs/lambdas), and apply the same shape
 * rules recursively to nested objects/arrays so only well-formed payloads are forwarded.
 */
internal fun coercePubBidRequestExtra(key: String, value: Any, logger: CloudXLogger): Any? = when (key) {
    // An invalid floor is logged and dropped, never sent as given.
    MIN_FLOOR_KEY -> coerceFloor(value) ?: run { logger.w("Dropped invalid $MIN_FLOOR_KEY value: $value"); null }
    MIN_FLOORS_KEY -> coerceFloors(value)?.let { JSONArray(it) } ?: run { logger.w("Dropped invalid $MIN_FLOORS_KEY value: $value"); null }
    else -> coerceJsonValue(value, "local_extra_parameters.$key", logger)
}

/**
 * Coerces a single (deep) value to a JSON-compatible value, recursively for objects/arrays, or null
 * to drop it (logging why). Scalars pass through (non-finite floats dropped), `Map<*, *>`
 * becomes a [JSONObject], and any iterable/array becomes a [JSONArray]. The result is what
 * [JSONObject.put] accepts.
 */
private fun coerceJsonValue(value: Any?, path: String, logger: CloudXLogger): Any? = when (value) {
    // Null gives no warning here. Inside an array it still discards the whole array.
    null -> null
    is Double -> value.takeIf { it.isFinite() } ?: run { logger.w("Dropped $path: non-finite Double ($value) not permitted in JSON"); null }
    is Float -> value.takeIf { it.isFinite() } ?: run { logger.w("Dropped $path: non-finite Float ($value) not permitted in JSON"); null }
    is String, is Number, is Boolean -> value
    is Map<*, *> -> coerceJsonObject(value, path, logger)
    is Iterable<*> -> coerceJsonArray(value, path, logger)
    is Array<*> -> coerceJsonArray(value.asList(), path, logger)
    is DoubleArray -> coerceJsonArray(value.toList(), path, logger)
    is FloatArray -> coerceJsonArray(value.toList(), path, logger)
    is IntArray -> coerceJsonArray(value.toList(), path, logger)
    is LongArray -> coerceJsonArray(value.toList(), path, logger)
    else -> { logger.w("Dropped $path of unsupported type ${value::class.java.simpleName}"); null }
}

/**
 * Coerces an object value into a [JSONObject], or null if nothing survives. Non-string keys
 * (unrepresentable as JSON keys) are dropped with a warning naming the key; valid string keys map to
 * their coerced values, null values are silently omitted (absent is equivalent to null), and any
 * unsupported value is dropped by [coerceJsonValue]'s own warning.
 */
private fun coerceJsonObject(map: Map<*, *>, path: String, logger: CloudXLogger): JSONObject? {
    val obj = JSONObject()
    for ((rawKey, rawValue) in map) {
        // JSON keys must be strings. A non-string key drops only that entry.
        val key = (rawKey as? String) ?: run {
            logger.w("Dropped $path entry with non-string key: $rawKey")
            continue
        }
        val coerced = coerceJsonValue(rawValue, "$path.$key", logger)
        if (coerced != null) obj.put(key, coerced)
    }
    // An object left with no entries becomes null, so a parent object omits it and a parent array
    // is discarded.
    return obj.takeIf { it.length() > 0 }
}

/**
 * Coerces an iterable value into a [JSONArray], or null when any element can't be coerced (the whole
 * array is discarded with a warning) or when the array is empty.
 */
private fun coerceJsonArray(values: Iterable<*>, path: String, logger: CloudXLogger): JSONArray? {
    val arr = JSONArray()
    for ((index, value) in values.withIndex()) {
        val coerced = coerceJsonValue(value, "$path[$index]", logger)
        // Arrays are never sent partially, so surviving elements keep their original indices.
        if (coerced == null) {
            logger.w("Discarding $path: element at index $index is unsupported")
            return null
        }
        arr.put(coerced)
    }
    // An empty input gives null rather than [].
    return arr.takeIf { it.length() > 0 }
}

/**
 * Returns a [JSONObject] containing all entries of [extras] as they are, or null if the map is empty.
 */
internal fun toPubBidRequestExtrasJson(extras: Map<String, Any>): JSONObject? {
    // An empty map gives null rather than {}.
    if (extras.isEmpty()) return null
    val obj = JSONObject()
    // Values are put unchanged, with no coercion here. org.json's put throws JSONException on a
    // non-finite Double.
    for ((k, v) in extras) obj.put(k, v)
    return obj
}
