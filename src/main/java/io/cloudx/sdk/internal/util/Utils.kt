package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import org.json.JSONObject
import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()

fun utcNowEpochMillis(): Long = System.currentTimeMillis()

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * The app's default SharedPreferences, where consent management platforms write the IAB keys.
 */
fun createIabSharedPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

/**
 * True, with a warning naming [method], when the receiver says the object is already destroyed.
 */
fun Boolean.guardDestroyed(logger: CloudXLogger, method: String): Boolean {
    if (this) logger.w("$method() called after destroy(); ignored")
    return this
}

/**
 * Booleans stay booleans; every other value, nested objects included, is put as its string form,
 * so readers take ids with getString whatever JSON type the server used. JSON nulls are left out.
 */
fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    keys().forEach { key ->
        when (val value = opt(key)) {
            null, JSONObject.NULL -> Unit
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
}

/**
 * The impression's revenue in USD that an adapter put under [ILRD_REVENUE_USD_KEY], as a number or
 * a numeric string; null when absent or not a number.
 */
fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    val raw = get(ILRD_REVENUE_USD_KEY) ?: return null
    val revenue = (raw as? Number)?.toDouble() ?: raw.toString().toDoubleOrNull()
    if (revenue == null) logger.w("Ignoring non-numeric ILRD revenue: $raw")
    return revenue
}

private const val ILRD_REVENUE_USD_KEY = "ilrd_revenue_usd"
