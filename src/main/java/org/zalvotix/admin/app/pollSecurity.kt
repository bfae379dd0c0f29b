package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Server

/** Security poll. The flag is only set for a non-quiet poll before
 *  the first doc for the server; failures are swallowed. */
internal fun Controller.pollSecurity(server: Server, quiet: Boolean): suspend CoroutineScope.() -> Unit = {
    runCatching { security.poll(server, !quiet && security.docs[server.id] == null) }
}
