/*
 * Supplies reusable composable lambdas: one shows VncApp, one shows a gear icon, and one hosts a
 * two-screen UI switching between Home and Settings. The screen choice lives in remembered state
 * that the callbacks and back handling change, while the core refreshes every two seconds.
 */
package org.zalvotix.vnc

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NebulaBackground

internal object AppSingletons {
  object Main {
    val app: @Composable () -> Unit = { VncApp() }
  }

  object Ui {
    val screens: @Composable BoxScope.() -> Unit = {
      val screen = remember { mutableStateOf(VScreen.Home) }
      // Poll the VNC core every 2 seconds while the screen is visible
      LaunchedEffect(Unit) {
        whileVisible(2000L) { VncCore.refresh() }
      }
      BackHandler(enabled = screen.value != VScreen.Home) {
        screen.value = VScreen.Home
      }
      when (screen.value) {
        VScreen.Home -> HomeScreen { screen.value = VScreen.Settings }
        VScreen.Settings -> SettingsScreen { screen.value = VScreen.Home }
      }
    }
    /**
     * Passes screens as the content, so the screen switcher is drawn inside the background's box
     * scope.
     */
    val doorstep: @Composable () -> Unit = { NebulaBackground(content = screens) }
    val gearIcon: @Composable () -> Unit = {
      Icon(LpIcons.gear, "Settings", tint = Lp.ink)
    }
  }
}
