package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Extension poll for the server; failures are swallowed. */
internal fun Controller.pollExt(server: Server): suspend CoroutineScope.() -> Unit = {
    runCatching { ext.poll(server) }
}
