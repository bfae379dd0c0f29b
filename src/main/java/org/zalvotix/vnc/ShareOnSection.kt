/*
 * Renders a settings card whose dropdown button shows the network the VNC server shares on, with
 * the menu entries built by ShareOnMenuItems. The network list, saved key and menu-open flag are
 * remembered states, and they are handed to the menu entries as mutable holders so those entries
 * can change them.
 */
package org.zalvotix.vnc

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.ui.LpDropdownMenu

/**
 * "Share on" card — picks which network the VNC server is allowed to answer on.
 * A saved choice that isn't currently available is shown as "(not connected)".
 */
@Composable
internal fun ColumnScope.ShareOnSection(ctx: Context) {
    val nets = remember { mutableStateOf(VncCore.shareNets(ctx)) }
    val chosenKey = remember { mutableStateOf(VncCore.shareOn) }
    val menuOpen = remember { mutableStateOf(false) }
    // The list is read once more after the first composition, so the label can reflect networks
    // that differ from the initial snapshot.
    LaunchedEffect(Unit) { nets.value = VncCore.shareNets(ctx) }

    val text = when {
        // With no saved key, the label comes from ShareOn.pick with an empty key, and falls back
        // to "Automatic" if that returns nothing.
        chosenKey.value.isEmpty() -> ShareOn.pick(nets.value, "")?.label ?: "Automatic"
        else -> {
            val active = ShareOn.pick(nets.value, chosenKey.value)
            // A saved key missing from the current networks is named through its NetKind entry,
            // e.g. "<label> (not connected)"; a key matching no NetKind gives "Automatic (not
            // connected)".
            active?.label ?: ((NetKind.entries.firstOrNull { it.key == chosenKey.value }?.label ?: "Automatic") + " (not connected)")
        }
    }

    CardTitle(LpIcons.link, "Share on", "Only this network can reach your screen")
    VSpace(10)
    Box {
        PillButton(text, LpIcons.chevronDown, { menuOpen.value = true }, Modifier.fillMaxWidth(), PillStyle.TONAL)
        LpDropdownMenu(menuOpen.value, { menuOpen.value = false }) {
            ShareOnMenuItems(ctx, nets, menuOpen, chosenKey)
        }
    }
}
