/*
 * Builds a composable card section for the backdrop mode, seeding its remembered selection from
 * Backdrop.mode rather than from preferences, so it shows whatever mode is current when first
 * composed. Three chips select "none", "still" or "animated", and the title summary maps those
 * modes to friendly labels.
 */
package org.zalvotix.vnc

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.VSpace

/** Background chooser chips (none / still / animated); summary shows the mode. */
@OptIn(ExperimentalLayoutApi::class)
internal fun BackgroundChips(prefs: SharedPreferences): @Composable ColumnScope.() -> Unit = {
    val bgSel = remember { mutableStateOf(Backdrop.mode) }
    CardTitle(
        LpIcons.appearance, "Background",
        when (bgSel.value) {
            "still" -> "Lines, still"
            "animated" -> "Lines, moving"
            else -> "Calm"
        },
    )
    VSpace(12)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // setBg keeps three copies in step: the composable state for the highlights and summary,
        // Backdrop.mode for the live backdrop, and the "background" preference for later reads.
        fun setBg(m: String) {
            bgSel.value = m
            Backdrop.mode = m
            prefs.edit().putString("background", m).apply()
        }
        // None counts as selected for any value other than the two line modes, matching the
        // title's else branch; for example, an unrecognised mode such as "foo" shows "Calm" with
        // None highlighted.
        ChoiceChip("None", LpIcons.x, bgSel.value != "still" && bgSel.value != "animated") { setBg("none") }
        ChoiceChip("Still", LpIcons.clock, bgSel.value == "still") { setBg("still") }
        // Each chip calls setBg with a fixed mode string; those strings must match the ones the
        // title and highlight checks compare against.
        ChoiceChip("Animated", LpIcons.update, bgSel.value == "animated") { setBg("animated") }
    }
}
