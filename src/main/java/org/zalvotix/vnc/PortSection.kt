/*
 * Renders a card for editing the VNC port as text, checking it on each recomposition and writing
 * it to VncCore then reloading the server on Save.
 */
package org.zalvotix.vnc

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.ui.LpField

/** "Port" card with a numeric field and a Save button that reloads the server. */
@Composable
internal fun ColumnScope.PortSection(ctx: Context) {
    val text = remember { mutableStateOf(VncCore.port.toString()) }
    // This is null for empty, non-numeric or out-of-range text, e.g. "80" gives null and "5900"
    // gives 5900.
    val parsed = text.value.toIntOrNull()?.takeIf { it in 1024..65535 }
    CardTitle(LpIcons.hash, "Port", "5900 is what VNC viewers expect")
    VSpace(10)
    // Non-digits are dropped and the text is cut to five characters, so "59a00" becomes "5900".
    LpField("", text.value, { t -> text.value = t.filter { it.isDigit() }.take(5) }, error = if (parsed == null) "A number from 1024 to 65535" else null)
    VSpace(10)
    PillButton("Save", LpIcons.check, {
        // The non-null assertion relies on the button being enabled only for a valid port that
        // differs from the current one.
        VncCore.port = parsed!!
        VncCore.reload(ctx)
    }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = parsed != null && parsed != VncCore.port)
}
