/*
 * Pairs a mobile carrier name string with its mccmnc string value.
 */
package io.cloudx.sdk.internal.deviceinfo

internal data class MobileCarrierData(val carrier: String, val mccmnc: String)
