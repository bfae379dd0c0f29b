/*
 * One serializable reply type covers several reply shapes, such as a server list, a single server,
 * an address and port, or a link, with unused fields left at their defaults.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts objects carrying only some keys; for
 * example, a reply without "ok" decodes with ok false.
 */
@Serializable
data class VaultLinkReply(
  val ok: Boolean = false,
  val error: String? = null,
  val servers: List<VaultLinkServer> = emptyList(),
  val locked: Boolean = false,
  val server: VaultLinkServer? = null,
  val address: String? = null,
  val port: Int = 0,
  val certSha256: String? = null,
  val v: Int = 1,
  val autoVaults: Boolean = true,
  val link: String? = null,
  val backupName: String? = null,
  val source: String? = null,
  val deviceName: String? = null,
  val where: WhereReply? = null,
  val keyring: KeyringReply? = null,
  val machines: MachinesReply? = null,
)
