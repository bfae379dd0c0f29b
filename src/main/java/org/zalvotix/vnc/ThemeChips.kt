/*
 * Builds a composable card section for picking a colour theme: it seeds its remembered selection
 * from the saved "theme" preference, shows the matching preset's name as the card summary and lays
 * out one chip per palette preset. Tapping a chip updates the selection, applies the look at once,
 * then saves the preset id.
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
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Palette
import org.zalvotix.admin.ui.VSpace

/** Theme chooser chips; summary shows the selected theme. */
@OptIn(ExperimentalLayoutApi::class)
internal fun ThemeChips(prefs: SharedPreferences): @Composable ColumnScope.() -> Unit = {
    val themeSel = remember { mutableStateOf(prefs.getString("theme", null) ?: "night-glass") }
    CardTitle(LpIcons.appearance, "Theme", Palette.presets.find { it.id == themeSel.value }?.name ?: "Ocean")
    VSpace(12)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow Palette.presets order; if the stored id matches no preset, no chip is
        // selected and the summary falls back to "Ocean".
        Palette.presets.forEach { p ->
            ChoiceChip(p.name, LpIcons.appearance, themeSel.value == p.id) {
                // Updating state recomposes the title summary and chip highlights.
                themeSel.value = p.id
                Look.apply(p.id, null, false)
                // apply() writes asynchronously; the next composition of this section reads this
                // id as its starting selection.
                prefs.edit().putString("theme", p.id).apply()
            }
        }
    }
}
