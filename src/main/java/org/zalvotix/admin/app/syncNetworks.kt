package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope

/** Refresh the network list, quietly (a failure is swallowed). */
internal val Controller.syncNetworks: suspend CoroutineScope.() -> Unit
    get() = {
        runCatching { networks.sync() }
    }
