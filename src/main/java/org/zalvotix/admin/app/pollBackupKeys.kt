package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Backup-keys poll with the default flag; failures are swallowed. */
internal fun Controller.pollBackupKeys(server: Server): suspend CoroutineScope.() -> Unit = {
    runCatching { backupKeys.poll(server) }
}
