package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope

/** Bump the secrets revision. */
internal val Controller.bumpSecretsRev: suspend CoroutineScope.() -> Unit
    get() = {
        secretsRev++
    }
