/*
 * Replaces a stored server's user and port, saves, then retries it; unknown ids are ignored.
 */
package org.zalvotix.admin.app

internal fun applyLogin(c: Controller, id: String, newUser: String, newPort: Int) {
    val i = c.servers.indexOfFirst { it.id == id }
    if (i < 0) return
    c.servers[i] = c.servers[i].copy(user = newUser, port = newPort)
    c.save()
    c.tryAgain(c.servers[i])
}
