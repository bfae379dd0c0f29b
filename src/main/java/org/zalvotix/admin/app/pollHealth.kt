package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Filesystem-health poll. The flag is only set for a non-quiet
 *  poll before the first doc for the server; failures are swallowed. */
internal fun Controller.pollHealth(server: Server, quiet: Boolean): suspend CoroutineScope.() -> Unit = {
    runCatching { health.poll(server, !quiet && health.docs[server.id] == null) }
}
