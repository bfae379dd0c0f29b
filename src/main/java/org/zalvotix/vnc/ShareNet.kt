package org.zalvotix.vnc

/** A network the share could be offered on, with its address. */
data class ShareNet(val kind: NetKind, val address: String) {
    val label get() = "${kind.label} ($address)"
}
