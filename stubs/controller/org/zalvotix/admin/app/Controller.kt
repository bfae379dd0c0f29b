/*
 * Stand-in for the maker's admin program, the host that commands servers and calls the helpers in
 * this package. It holds only the members those helpers use; each part does nothing beyond keeping
 * what it is handed, and every member is open so a caller can put its own behaviour in.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The program's log. */
open class ProgramLog {
    val lines = mutableListOf<String>()
    open fun log(line: String) { lines += line }
}

/** One kind of poll over servers, with the last document each server gave. */
open class Poller {
    open val docs = mutableMapOf<String, Any>()
    open suspend fun poll(server: Server, announce: Boolean = false) {}
}

open class DiskUnlock {
    open suspend fun learnUnlockTarget(server: Server): String? = null
    open suspend fun pinUnlockFromServer(server: Server): Boolean = false
}

open class Networks {
    open suspend fun sync() {}
}

open class Controller(open val servers: MutableList<Server> = mutableListOf()) {
    open val p = ProgramLog()
    /** Ids with a full look queued, ids held back after an SSH failure, and ids with a retry queued. */
    open val fullPending = mutableSetOf<String>()
    open val gates = mutableSetOf<String>()
    open val sshRetryPending = mutableSetOf<String>()
    open var secretsRev = 0
    open val diskUnlock = DiskUnlock()
    open val backupKeys = Poller()
    open val backupServers = Poller()
    open val ext = Poller()
    open val health = Poller()
    open val security = Poller()
    open val networks = Networks()

    open fun save() {}
    open fun tryAgain(server: Server) {}
    open suspend fun pollStatus(server: Server, full: Boolean) {}
    open suspend fun checkNow(server: Server, quiet: Boolean) {}
    open suspend fun refreshReadings(server: Server, quiet: Boolean) {}
    open suspend fun refreshInfo(server: Server, quiet: Boolean) {}
    open suspend fun refreshTransfer(server: Server, quiet: Boolean) {}
    open suspend fun loadServices(server: Server) {}
    open suspend fun refreshVolumes(server: Server) {}
    open suspend fun loadAppStatus(server: Server) {}
}
