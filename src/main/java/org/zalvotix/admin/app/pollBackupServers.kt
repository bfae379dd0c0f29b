package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Backup-servers poll. The flag is only set for a non-quiet poll
 *  before the first doc for the server; failures are swallowed. */
internal fun Controller.pollBackupServers(server: Server, quiet: Boolean): suspend CoroutineScope.() -> Unit = {
    runCatching { backupServers.poll(server, !quiet && backupServers.docs[server.id] == null) }
}
