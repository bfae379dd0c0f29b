/*
 * Builds the Compose screens of the VNC app: a two-tab shell whose rail switches between a home
 * screen and a settings screen. The home screen reads live status from VncCore on each
 * recomposition. While the app is visible, it also polls the connect address and the battery
 * exemption every three seconds through whileVisible. Password edits stay local until saved, then
 * go to VncCore followed by VncCore.reload, and the home-network toggle does the same. Speed and
 * frame rate are only written to the "lc" shared preferences.
 */
package org.zalvotix.vnc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.runtime.snapshotFlow
import kotlin.math.roundToInt
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.GlassCircleButton
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.HelpRow
import org.zalvotix.admin.ui.IntroCard
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpChecklist
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcon
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpRail
import org.zalvotix.admin.ui.LpSlider
import org.zalvotix.admin.ui.LpToggle
import org.zalvotix.admin.ui.NavItem
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.RemoteFollowPicker
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.ui.lpClick
import org.zalvotix.admin.ui.rememberPaneScroll

// Runs block every everyMs while the app is visible; stops as soon as it is hidden.
internal suspend fun whileVisible(everyMs: Long, block: () -> Unit) {
    // collectLatest cancels the running block whenever AppVisibility.visible emits a new value.
    // The endless loop below therefore ends when the app is hidden, and a fresh loop starts when
    // it is shown again. snapshotFlow skips repeats of an unchanged value.
    snapshotFlow { AppVisibility.visible }.collectLatest { visible ->
        if (!visible) return@collectLatest
        while (true) {
            // block runs before the first delay, so values refresh at once on becoming visible
            // rather than everyMs later.
            block()
            delay(everyMs)
        }
    }
}

@Composable
fun VncApp() {
    LibreAdminTheme {
        // rememberSaveable keeps the selected tab across configuration changes such as rotation.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        Row(
            Modifier.fillMaxSize().background(Lp.bg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LpRail(
                tab = tab,
                onTab = { tab = it },
                items = listOf(
                    VScreen.Home to NavItem(VncIcons.picture, "Home"),
                    VScreen.Settings to NavItem(LpIcons.gear, "Settings"),
                ),
            )
            Box(Modifier.weight(1f).fillMaxSize()) {
                // Only index 0 shows Home, and every other value falls to Settings. Each screen
                // gets a callback that sets tab, so its header buttons switch tabs just as the
                // rail does.
                when (tab) {
                    0 -> HomeScreen(settings = { tab = 1 })
                    else -> SettingsScreen(back = { tab = 0 })
                }
            }
        }
    }
}

@Composable
internal fun HomeScreen(settings: () -> Unit) {
    val ctx = LocalContext.current
    val running = VncCore.running
    // True when enabling was requested but the service is not running yet. It only chooses the
    // middle title text below.
    val starting = VncCore.wanted && !running
    // Both are plain snapshots seeded once and then refreshed by the poll below, so they can lag
    // the system by up to three seconds.
    var address by remember { mutableStateOf(VncCore.connectAddress(ctx)) }
    var batteryFree by remember { mutableStateOf(VncCore.batteryFree(ctx)) }

    // Keyed on Unit, the effect starts once when HomeScreen enters composition. It is cancelled
    // when HomeScreen leaves, for example on switching to Settings, which also ends the poll.
    LaunchedEffect(Unit) {
        whileVisible(3000) {
            address = VncCore.connectAddress(ctx)
            batteryFree = VncCore.batteryFree(ctx)
        }
    }

    val port = VncCore.port

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "LibreVNC", "by ZalvoTix", null, VncIcons.picture,
                action = {
                    GlassCircleButton(onClick = settings) {
                        LpIcon(LpIcons.gear, "Settings", size = 18.dp, tint = Lp.ink)
                    }
                },
            )
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                VncUpdateStrip()

                LpCard(accent = running) {
                    CardTitle(
                        VncIcons.picture,
                        when {
                            running -> "VNC is on"
                            starting -> "VNC is starting"
                            else -> "VNC is off"
                        },
                        if (running) "On port $port until you switch it off" else "Switch it on to let a computer connect",
                        accent = true,
                        iconColor = if (running) Lp.green else null,
                        action = { LpToggle(running, onChange = { VncCore.setEnabled(ctx, it) }) },
                    )
                    VSpace(14)
                    // Both labels call setEnabled(ctx, true). While running, "Open" just requests
                    // the on state again.
                    PillButton(
                        if (running) "Open" else "Get started",
                        if (running) LpIcons.chevronR else VncIcons.picture,
                        { VncCore.setEnabled(ctx, true) },
                        Modifier.fillMaxWidth(),
                        if (running) PillStyle.TONAL else PillStyle.FILLED,
                    )
                }

                val error = VncCore.error
                if (error != null) {
                    NoteLine(error, Lp.red, LpIcons.alert)
                }

                // Shown only while either step is missing, and gone once both are done. Each row's
                // icon turns green when its own step is complete.
                if (!VncCore.access || !batteryFree) {
                    LpCard {
                        // Collapsed by default, and the choice survives configuration changes. A
                        // tap anywhere on the column flips it.
                        var open by rememberSaveable { mutableStateOf(false) }
                        Column(Modifier.fillMaxWidth().lpClick { open = !open }) {
                            CardTitle(
                                VncIcons.settings, "Finish one-time setup",
                                "Allow access and battery use for LibreVNC",
                                action = {
                                    LpIcon(
                                        if (open) LpIcons.chevronU else LpIcons.chevronD,
                                        if (open) "Hide" else "Show",
                                        size = 20.dp, tint = Lp.muted,
                                    )
                                },
                            )
                            if (open) {
                                Setup(LpIcons.shield, if (VncCore.access) Lp.green else Lp.muted,
                                    "Allow access", "Let LibreVNC share this screen") {
                                    // Opens the system accessibility list. VncCore.access is read
                                    // again on the next recomposition, so the row turns green once
                                    // access is granted.
                                    ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                                }
                                Setup(LpIcons.battery, if (batteryFree) Lp.green else Lp.muted,
                                    "Battery use", "Needed to keep it running in the background") {
                                    // The package: URI opens this app's own details page rather
                                    // than a list of all apps.
                                    ctx.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")),
                                    )
                                }
                            }
                        }
                    }
                }

                PasswordCard(ctx)

                val link = address?.let { "$it:$port" } ?: "this phone's address, port $port"
                IntroCard(
                    VncIcons.monitor,
                    "On your computer, open a VNC viewer and connect to $link with the password above. Only computers on the network you chose in Settings can reach it.",
                )
            }
        }
    }
}

@Composable
private fun PasswordCard(ctx: Context) {
    // Seeded once, so a later change to VncCore.password elsewhere does not replace text being
    // edited. saved is reread on every recomposition, which keeps changed accurate after a save.
    var pw by remember { mutableStateOf(VncCore.password) }
    val saved = VncCore.password
    // An empty field gives the first message, and a nine-character one such as "abcdefghi" gives
    // the second. Exactly eight characters, such as "abcd1234", gives null and allows saving.
    val err = when {
        pw.isEmpty() -> "A password keeps others on your network out"
        pw.length > 8 -> "VNC uses the first 8 characters only: keep it to 8"
        else -> null
    }
    val changed = pw != saved
    LpCard {
        CardTitle(LpIcons.key, "Password", "Your computer asks for it once")
        VSpace(10)
        LpField("", pw, { pw = it }, isPassword = true, error = err)
        VSpace(10)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only when the text differs from the stored password and passes the checks
            // above. It stores the password first and then calls reload, so the reload sees the
            // new value.
            PillButton(
                "Save", LpIcons.check,
                { VncCore.password = pw; VncCore.reload(ctx) },
                Modifier.weight(1f), PillStyle.FILLED,
                enabled = changed && err == null,
            )
            // Only fills the field, and nothing is stored until Save is pressed. changed becomes
            // true whenever the generated value differs from the saved one.
            PillButton(
                "New one", LpIcons.dice,
                { pw = VncCore.newPassword() },
                Modifier.weight(1f), PillStyle.TONAL,
            )
        }
    }
}

@Composable
internal fun SettingsScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    // Opens the private preferences file "lc" once for as long as this screen stays composed.
    val sp = remember { ctx.getSharedPreferences("lc", Context.MODE_PRIVATE) }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Settings", "LibreVNC", back, LpIcons.gear)
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LpCard { PortSection(ctx) }
                LpCard { ShareOnSection(ctx) }
                LpCard { RemoteFollowPicker(false) }

                // Who can connect.
                LpCard {
                    CardTitle(VncIcons.lock, "Who can connect", "Anyone on this network can ask, but only with the password")
                }

                LpCard {
                    // Stores the choice and reloads at once, unlike speed and frame rate, which
                    // are only written to preferences.
                    LpToggle(
                        on = VncCore.localOnly, title = "Only my home network",
                        sub = "Refuse visitors we can see going away, hotel rooms included: only, keep to their angle",
                    ) { checked -> VncCore.localOnly = checked; VncCore.reload(ctx) }
                }

                LpCard {
                    // Speed and frame rate below call no reload of their own. This button calls
                    // VncCore.reload with whatever is stored at that moment.
                    PillButton(
                        "Apply now", LpIcons.check,
                        { VncCore.reload(ctx) },
                        Modifier.fillMaxWidth(), PillStyle.TONAL,
                    )
                }

                // Speed and quality. How much the phone shares and how it looks.
                LpCard {
                    CardTitle(LpIcons.gauge, "Speed and quality")
                    VSpace(8)
                    val speeds = listOf("Smooth", "Balanced", "Sharp")
                    var speed by rememberSaveable {
                        // Defaults to index 1, "Balanced". The stored number is an index into
                        // speeds, so reordering that list changes what saved values mean.
                        mutableIntStateOf(sp.getInt("vnc_speed", 1))
                    }
                    LpChecklist(speeds, speed) { idx ->
                        speed = idx
                        // The core-ktx edit helper applies asynchronously by default, and the
                        // local speed state updates first so the checklist reflects the tap at
                        // once.
                        sp.edit { putInt("vnc_speed", idx) }
                    }
                }

                LpCard {
                    LpSlider(
                        "Cap the frame rate", "How many frames a second to send",
                        value = sp.getInt("vnc_fps", 30).toFloat(),
                        min = 5f, max = 30f, steps = 24,
                        format = { "${it.roundToInt()} fps" },
                        onChange = { sp.edit { putInt("vnc_fps", it.roundToInt()) } },
                    )
                }

                LpCard(content = ThemeChips(sp))
                LpCard(content = BackgroundChips(sp))

                // What changing a setting actually does.
                LpCard {
                    HelpRow(
                        VncIcons.info,
                        "VNC only reads this at startup, so the switch above takes effect the next time it runs. That kills any open viewers. Timing it was never going to work, so it doesn't.",
                        color = Lp.accent,
                    )
                }
            }
        }
    }
}
