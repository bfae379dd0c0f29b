/*
 * The parts of a VaultLinkReply that carry a shape of their own. Nothing reads their fields yet,
 * so each keeps only what makes it a distinct, decodable object; unknown keys are left to the
 * decoder's settings.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
class VaultLinkServer

@Serializable
class WhereReply

@Serializable
class KeyringReply

@Serializable
class MachinesReply
