/*
 * Tests the controller helpers by handing each a Controller subclass that records what it is
 * asked, then comparing the recorded calls, flags or lines in order. Coroutine cases run under
 * runTest, so every delay passes in virtual time moved by advanceTimeBy, runCurrent and
 * advanceUntilIdle.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VaultLinkReply

@OptIn(ExperimentalCoroutinesApi::class)
class AdminHelpersTest {
    /**
     * The shared server: its id "a" keys the pending sets and gates, and "alpha" is what the
     * checked lines show.
     */
    private val a = Server("a", "alpha", "root", 22)

    /** A controller that writes down what the helpers ask of it. */
    private class Rec(s: Server) : Controller(mutableListOf(s)) {
        // Kept in call order with the arguments that matter; tests compare whole lists, so an
        // extra or reordered call fails them.
        val calls = mutableListOf<String>()
        var failPoll = false
        override fun save() { calls += "save" }
        override fun tryAgain(server: Server) { calls += "tryAgain ${server.user}:${server.port}" }
        override suspend fun pollStatus(server: Server, full: Boolean) {
            calls += "poll ${server.user} $full"
            if (failPoll) error("down")
        }
        override suspend fun checkNow(server: Server, quiet: Boolean) { calls += "check ${server.user} $quiet" }
        override suspend fun refreshReadings(server: Server, quiet: Boolean) { calls += "readings $quiet" }
        override suspend fun refreshInfo(server: Server, quiet: Boolean) { calls += "info $quiet" }
        override suspend fun refreshTransfer(server: Server, quiet: Boolean) { calls += "transfer $quiet" }
        override suspend fun loadServices(server: Server) { calls += "services" }
        override suspend fun refreshVolumes(server: Server) { calls += "volumes" }
        override suspend fun loadAppStatus(server: Server) { calls += "app" }
    }

    /**
     * Records every announce flag before throwing when fail is set, so a test sees each call and
     * that no failure escapes the helper.
     */
    private class FlagPoller(val fail: Boolean) : Poller() {
        val flags = mutableListOf<Boolean>()
        override suspend fun poll(server: Server, announce: Boolean) {
            flags += announce
            if (fail) error("poll failed")
        }
    }

    private fun CoroutineScope.run(block: suspend CoroutineScope.() -> Unit) = launch(block = block)

    @Test
    fun applyLoginReplacesSavesRetriesAndIgnoresUnknownIds() {
        val c = Rec(a)
        // The matching entry becomes a copy with the new user and port, then save runs before
        // tryAgain.
        applyLogin(c, "a", "admin", 2222)
        assertEquals(a.copy(user = "admin", port = 2222), c.servers[0])
        assertEquals(listOf("save", "tryAgain admin:2222"), c.calls)
        // An unknown id changes nothing: the count stays at two.
        applyLogin(c, "nope", "x", 1)
        assertEquals(2, c.calls.size)
    }

    @Test
    fun runFullLookUsesStoredEntryAndClearsPendingWhenPollThrows() = runTest {
        // The stored entry's user differs from the argument's, so "poll stored true" shows the
        // full look polls the controller's own entry; the throw still clears fullPending and
        // leaves one line naming the exception.
        val c = Rec(a.copy(user = "stored")).apply { failPoll = true; fullPending += "a" }
        runFullLook(c, a)
        assertEquals(listOf("poll stored true"), c.calls)
        assertFalse("a" in c.fullPending)
        assertTrue(c.p.lines.single().startsWith("check alpha the full look failed: IllegalStateException: down"))
    }

    @Test
    fun runSshRetryLiftsGateAfterPauseAndClearsMarkWhenCancelled() = runTest {
        val c = Rec(a.copy(user = "stored")).apply { gates += "a"; sshRetryPending += "a" }
        val job = launch { runSshRetry(c, a, 1000) }
        // With 1000 passed in, the gate is still up at 1499 ms and gone by 1501 ms; then one check
        // runs on the stored entry and the mark clears.
        advanceTimeBy(1499); runCurrent()
        assertTrue("a" in c.gates)
        advanceTimeBy(2); runCurrent()
        assertFalse("a" in c.gates)
        assertEquals(listOf("check stored false"), c.calls)
        assertFalse("a" in c.sshRetryPending)
        assertTrue(job.isCompleted)

        // Cancelled at 100 ms, the gate stays up but the retry mark is still removed.
        c.gates += "a"; c.sshRetryPending += "a"
        val cut = launch { runSshRetry(c, a, 1000) }
        advanceTimeBy(100); cut.cancel(); runCurrent()
        assertTrue("a" in c.gates)
        assertFalse("a" in c.sshRetryPending)
    }

    @Test
    fun startLookAtPassesQuietToFirstThreeAndReturnsTheLastJob() = runTest {
        val c = Rec(a)
        // Only readings, info and transfer receive the true flag; the returned job completes last,
        // after app.
        val job = startLookAt(c, this, a, true)
        advanceUntilIdle()
        assertEquals(listOf("readings true", "info true", "transfer true", "services", "volumes", "app"), c.calls)
        assertTrue(job.isCompleted)
        assertEquals("app", c.calls.last())
    }

    @Test
    fun pollsSetTheFlagOnlyLoudAndBeforeFirstDocAndSwallowFailures() = runTest {
        val health = FlagPoller(fail = true)
        val security = FlagPoller(fail = true)
        val backups = FlagPoller(fail = true)
        val keys = FlagPoller(fail = true)
        val ext = FlagPoller(fail = true)
        val c = object : Controller(mutableListOf(a)) {
            override val health = health
            override val security = security
            override val backupServers = backups
            override val backupKeys = keys
            override val ext = ext
            override val networks = object : Networks() { override suspend fun sync() = error("no net") }
        }
        // Health trace: false with no doc gives true, true gives false, and once a doc exists
        // false gives false too, hence [true, false, false].
        run(c.pollHealth(a, false)); run(c.pollHealth(a, true)); runCurrent()
        health.docs["a"] = "doc"; run(c.pollHealth(a, false))
        run(c.pollSecurity(a, false)); run(c.pollSecurity(a, true))
        run(c.pollBackupServers(a, false)); run(c.pollBackupServers(a, true))
        // Key and extension polls pass false here, the failing network sync is swallowed, and one
        // bump leaves secretsRev at 1.
        run(c.pollBackupKeys(a)); run(c.pollExt(a)); run(c.syncNetworks); run(c.bumpSecretsRev)
        advanceUntilIdle()
        assertEquals(listOf(true, false, false), health.flags)
        assertEquals(listOf(true, false), security.flags)
        assertEquals(listOf(true, false), backups.flags)
        assertEquals(listOf(false), keys.flags)
        assertEquals(listOf(false), ext.flags)
        assertEquals(1, c.secretsRev)
    }

    @Test
    fun checkDiskUnlockRunsBothGuardedSteps() = runTest {
        fun unlockWith(target: suspend () -> String?, pinned: suspend () -> Boolean) = object : Controller() {
            override val diskUnlock = object : DiskUnlock() {
                override suspend fun learnUnlockTarget(server: Server) = target()
                override suspend fun pinUnlockFromServer(server: Server) = pinned()
            }
        }
        // A lookup that throws still lets the pin run and report; a found target is reported even
        // though the pin throws; null and false report nothing.
        val failing = unlockWith({ error("no target") }, { true })
        run(failing.checkDiskUnlock(a))
        val found = unlockWith({ "luks on sda2" }, { error("no pin") })
        run(found.checkDiskUnlock(a))
        val nothing = unlockWith({ null }, { false })
        run(nothing.checkDiskUnlock(a))
        advanceUntilIdle()
        assertEquals(listOf("check alpha unlock identity saved"), failing.p.lines)
        assertEquals(listOf("check alpha luks on sda2"), found.p.lines)
        assertTrue(nothing.p.lines.isEmpty())
    }

    @Test
    fun vaultLinkReplyDecodesAReplyWithOnlySomeKeys() {
        // Absent keys take the class defaults: ok false, error null, autoVaults true and servers
        // empty.
        val r = Json.decodeFromString<VaultLinkReply>("""{"address":"10.0.0.2","port":51820,"server":{}}""")
        assertEquals("10.0.0.2", r.address)
        assertEquals(51820, r.port)
        assertFalse(r.ok)
        assertNull(r.error)
        assertTrue(r.autoVaults)
        assertTrue(r.servers.isEmpty())
    }
}
