/*
 * Filters and ranks candidate networks and decides how a network change affects the share. options
 * keeps usable IPv4 addresses of offered kinds, pick selects one by saved kind, and decide
 * compares that with the current binding.
 */
package org.zalvotix.vnc

/** Chooses the network the share is offered on. */
object ShareOn {
    /** Network kinds the share may be offered on, in order of preference. */
    internal val offered = listOf(NetKind.Vpn, NetKind.Wifi, NetKind.Ethernet)

    /**
     * Whether [a] is a dotted IPv4 address a viewer could reach: not 0.x,
     * loopback, link-local, 224 and up, or all zeros.
     */
    fun usable(a: String): Boolean {
        val p = a.split('.')
        if (p.size != 4) return false
        // Each part must be one to three digits; anything else rejects the whole address through
        // the non-local return.
        val o = p.map {
            it.takeIf { s -> s.isNotEmpty() && s.length <= 3 && s.all(Char::isDigit) }
                ?.toInt() ?: return false
        }
        if (o.any { it > 255 }) return false
        // The first two octets, for example 169.254 marks link-local.
        val (x, y) = o
        return !(x == 0 || x == 127 ||
            (x == 169 && y == 254) || x >= 224 || o.all { it == 0 })
    }

    /** Usable addresses of the offered kinds, without duplicates, in [offered] order. */
    fun options(all: List<ShareNet>) = all
        .filter { it.kind in offered && usable(it.address) }
        .distinct()
        .sortedBy { offered.indexOf(it.kind) }

    /** The first network of the saved kind, or the first one when nothing is saved. */
    fun pick(options: List<ShareNet>, saved: String) =
        if (saved.isNotEmpty()) options.find { it.kind.key == saved } else options.firstOrNull()

    /**
     * What to do on a network change. [bound] is where the share is offered
     * now (null = not offered); [options] is what's up now; [saved] is the
     * chosen network kind.
     */
    fun decide(bound: ShareNet?, options: List<ShareNet>, saved: String): ShareChoice {
        val want = pick(options, saved)
        return when {
            // A saved kind with no match also gives null here, so a bound share stops.
            want == null -> if (bound == null) ShareChoice.Keep else ShareChoice.Stop
            // With no saved kind, a binding still present is kept even if it is not first, so the
            // share does not move on every change.
            saved.isEmpty() && bound != null && bound in options -> ShareChoice.Keep
            want == bound -> ShareChoice.Keep
            else -> ShareChoice.Bind(want)
        }
    }
}
