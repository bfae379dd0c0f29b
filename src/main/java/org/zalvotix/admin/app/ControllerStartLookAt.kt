/*
 * Launches six concurrent refreshes for one server in the given scope; the quiet flag reaches only
 * the first three.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.zalvotix.admin.model.Server

internal fun startLookAt(controller: Controller, scope: CoroutineScope, server: Server, quiet: Boolean): Job {
    scope.launch {
        controller.refreshReadings(server, quiet)
    }
    scope.launch {
        controller.refreshInfo(server, quiet)
    }
    scope.launch {
        controller.refreshTransfer(server, quiet)
    }
    scope.launch {
        controller.loadServices(server)
    }
    scope.launch {
        controller.refreshVolumes(server)
    }
    // Only this job is returned, so cancelling or joining it leaves the other five launches
    // untouched.
    return scope.launch {
        controller.loadAppStatus(server)
    }
}
