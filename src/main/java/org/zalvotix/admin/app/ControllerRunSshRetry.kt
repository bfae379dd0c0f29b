/*
 * Waits back plus 500 ms, then checks the freshest copy of the server; the retry mark is cleared
 * even if cancelled mid-wait.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.delay

import org.zalvotix.admin.model.Server

internal suspend fun runSshRetry(c: Controller, s: Server, back: Long) {
    try {
        delay(back + 500)
        // The gate is lifted only once the pause is over.
        c.gates.remove(s.id)
        val fresh = c.servers.firstOrNull { it.id == s.id } ?: s
        c.checkNow(fresh, false)
    } finally {
        c.sshRetryPending.remove(s.id)
    }
}
