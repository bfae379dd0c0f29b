/*
 * Network kinds, each with a stored key and a display label.
 */
package org.zalvotix.vnc

enum class NetKind(val key: String, val label: String) {
    Vpn("vpn", "VPN"), Wifi("wifi", "Wi-Fi"), Ethernet("ethernet", "Cable"),
    Mobile("mobile", "Mobile data"), Other("other", "Other")
}
