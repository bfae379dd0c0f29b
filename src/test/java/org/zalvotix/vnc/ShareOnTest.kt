/*
 * Tests ShareOn's choices: which addresses a viewer can reach, which networks are offered and in
 * what order, what a saved kind picks, and whether the server keeps, stops or rebinds.
 */
package org.zalvotix.vnc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareOnTest {
    private val wifi = ShareNet(NetKind.Wifi, "192.168.1.20")
    private val vpn = ShareNet(NetKind.Vpn, "10.8.0.2")
    private val cable = ShareNet(NetKind.Ethernet, "172.16.0.5")

    @Test fun usableRefusesWhatNoViewerReaches() {
        assertTrue(ShareOn.usable("192.168.1.20"))
        for (a in listOf("127.0.0.1", "0.1.2.3", "169.254.1.1", "224.0.0.1", "0.0.0.0", "1.2.3", "1.2.3.256", "a.b.c.d", "1..2.3"))
            assertFalse(a, ShareOn.usable(a))
    }

    @Test fun optionsKeepOfferedKindsOnceInPreferenceOrder() {
        // Mobile is dropped, as are the loopback Wi-Fi and the repeated wifi, leaving VPN, Wi-Fi,
        // Ethernet.
        val all = listOf(cable, ShareNet(NetKind.Mobile, "100.64.0.9"), wifi, ShareNet(NetKind.Wifi, "127.0.0.1"), vpn, wifi)
        assertEquals(listOf(vpn, wifi, cable), ShareOn.options(all))
    }

    @Test fun pickBySavedKind() {
        val options = listOf(vpn, wifi)
        assertEquals(wifi, ShareOn.pick(options, "wifi"))
        // An empty saved kind takes the first option; one not offered gives null.
        assertEquals(vpn, ShareOn.pick(options, ""))
        assertNull(ShareOn.pick(options, "ethernet"))
    }

    @Test fun decideKeepsStopsOrBinds() {
        assertEquals(ShareChoice.Keep, ShareOn.decide(null, emptyList(), ""))
        assertEquals(ShareChoice.Stop, ShareOn.decide(wifi, listOf(vpn), "wifi"))
        // Automatic: a binding that is still there stays, even when another comes first.
        assertEquals(ShareChoice.Keep, ShareOn.decide(wifi, listOf(vpn, wifi), ""))
        assertEquals(ShareChoice.Keep, ShareOn.decide(wifi, listOf(vpn, wifi), "wifi"))
        // A saved kind other than the current binding rebinds to it; with nothing bound, Automatic
        // binds the first option.
        assertEquals(ShareChoice.Bind(wifi), ShareOn.decide(vpn, listOf(vpn, wifi), "wifi"))
        assertEquals(ShareChoice.Bind(vpn), ShareOn.decide(null, listOf(vpn, wifi), ""))
    }
}
