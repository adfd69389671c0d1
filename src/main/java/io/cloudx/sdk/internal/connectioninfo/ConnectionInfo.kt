/*
 * Lists the connection kinds the SDK tells apart and maps each to an OpenRTB connection type code;
 * JvmName sets the Java facade class name.
 */
@file:JvmName("ConnectionInfoKt")

package io.cloudx.sdk.internal.connectioninfo

internal enum class ConnectionType {
    Unknown,
    Ethernet,
    WIFI,
    MobileUnknown,
    Mobile2g,
    Mobile3g,
    Mobile4g,
    Mobile5g,
}

/** The active network; [type] is null when it could not be classified. */
internal data class ConnectionInfo(val type: ConnectionType?)

/**
 * null and Unknown both give 0; Mobile4g, for example, gives 6.
 */
internal fun ConnectionType?.toOrtbConnectionType(): Int = when (this) {
    null, ConnectionType.Unknown -> 0
    ConnectionType.Ethernet -> 1
    ConnectionType.WIFI -> 2
    ConnectionType.MobileUnknown -> 3
    ConnectionType.Mobile2g -> 4
    ConnectionType.Mobile3g -> 5
    ConnectionType.Mobile4g -> 6
    ConnectionType.Mobile5g -> 7
}
