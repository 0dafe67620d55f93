/* Stand-in for the OpenVPN library's connection levels. */
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECT_RETRY,
    LEVEL_CONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED
}
