/*
 * The app's update watcher, set up by LibreVncApp, and the strip on Home that shows a newer release.
 */
package org.zalvotix.vnc

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.update.UpdateWatcher

object VncUpdates {
    lateinit var watcher: UpdateWatcher
}

/** Nothing while up to date; otherwise the new version and a button that gets it. */
@Composable
fun VncUpdateStrip() {
    val w = VncUpdates.watcher
    LaunchedEffect(w) { w.check() }
    val r = w.newer ?: return
    LpCard(accent = true) {
        CardTitle(LpIcons.update, "LibreVNC ${r.version} is out", "You have ${w.spec.version}", accent = true)
        VSpace(10)
        PillButton("Get it", LpIcons.update, { w.host.open(r.link) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}
