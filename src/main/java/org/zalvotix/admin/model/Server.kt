package org.zalvotix.admin.model

/** A server the admin program commands: its id, the name it shows, and how SSH reaches it. */
data class Server(val id: String, val name: String, val user: String, val port: Int)
