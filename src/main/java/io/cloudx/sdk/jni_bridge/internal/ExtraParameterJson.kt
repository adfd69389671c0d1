package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Decodes the JSON text an engine passes to the `set*ExtraParameterJson` bridge calls: `null` is
 * [Result.Value] of null, scalars stay strings, numbers and booleans, objects become maps and
 * arrays lists. Text that is not one whole JSON value is [Result.Invalid].
 */
internal object ExtraParameterJson {

    sealed class Result {
        data class Value(val value: Any?) : Result()
        object Invalid : Result()
    }

    fun decode(json: String): Result = try {
        val tokener = JSONTokener(json.trim())
        val value = tokener.nextValue()
        if (tokener.more()) Result.Invalid else Result.Value(toKotlin(value))
    } catch (e: JSONException) {
        Result.Invalid
    }

    private fun toKotlin(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { toKotlin(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toKotlin(value.get(it)) }
        else -> value
    }
}
