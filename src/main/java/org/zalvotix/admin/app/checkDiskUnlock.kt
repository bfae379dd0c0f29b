/*
 * Returns a suspend block that probes one server's disk unlock in two separately guarded steps, so
 * no exception from either step escapes to the scope that runs it.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Asks the server for its unlock target and logs it when one is
 *  found, then tries to pin the unlock identity from the server.
 *  Both steps are silent on failure. */
internal fun Controller.checkDiskUnlock(server: Server): suspend CoroutineScope.() -> Unit = {
    runCatching {
        // A null target skips the log line.
        diskUnlock.learnUnlockTarget(server)?.let {
            p.log("check ${server.name} $it")
        }
    }
    // Second probe, run even if the first one failed.
    runCatching {
        // A false result logs nothing.
        if (diskUnlock.pinUnlockFromServer(server)) {
            p.log("check ${server.name} unlock identity saved")
        }
    }
}
