/*
 * The app's own pieces around the shared UI library: its icons, its theme wrapper, the screen
 * switcher it opens on, a setup row and the "Share on" menu's entries.
 */
package org.zalvotix.vnc

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcon
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.lpClick

@Suppress("DEPRECATION")
object VncIcons {
    val picture = Icons.Filled.ScreenShare
    val settings = Icons.Filled.Tune
    val monitor = Icons.Filled.Monitor
    val lock = Icons.Filled.Lock
    val info = Icons.Filled.Info
}

/** The app's theme. */
@Composable
fun LibreUi(content: @Composable () -> Unit) = LibreAdminTheme(content)

/** What the app opens on: Home, with Settings a tap away, inside the backdrop. */
@Composable
fun Doorstep() = AppSingletons.Ui.doorstep()

/** One step of the one-time setup card. */
@Composable
internal fun Setup(icon: ImageVector, color: Color, title: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().lpClick(onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LpIcon(icon, null, tint = color)
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.ink)
            Text(sub, color = Lp.muted, fontSize = 13.sp)
        }
        LpIcon(LpIcons.chevronR, null, tint = Lp.muted)
    }
}

/** "Automatic" and one entry per network that can be offered; a choice is stored and applied. */
@Composable
internal fun ShareOnMenuItems(
    ctx: Context, nets: MutableState<List<ShareNet>>, menuOpen: MutableState<Boolean>, chosenKey: MutableState<String>,
) {
    fun choose(key: String) {
        VncCore.shareOn = key
        chosenKey.value = key
        menuOpen.value = false
        VncCore.reload(ctx)
    }
    DropdownMenuItem({ Text("Automatic") }, { choose("") })
    ShareOn.options(nets.value).forEach { net ->
        DropdownMenuItem({ Text(net.label) }, { choose(net.kind.key) })
    }
}
