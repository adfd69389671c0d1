/*
 * Carries an optional round id and line item id, either possibly null.
 */
package io.cloudx.sdk.internal.bid

internal data class Participant(val roundId: String?, val lineItemId: String?)
