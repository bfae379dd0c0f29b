/*
 * Runs one full status poll for a server and clears its pending mark even when the poll fails.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal suspend fun runFullLook(c: Controller, s: Server) {
    try {
        // Prefers the current stored entry over the possibly stale argument.
        val fresh = c.servers.firstOrNull { it.id == s.id } ?: s
        runCatching { c.pollStatus(fresh, true) }.onFailure {
            c.p.log("check ${s.name} the full look failed: ${it::class.java.simpleName}: ${it.message?.take(120)}")
        }
    } finally {
        c.fullPending.remove(s.id)
    }
}
