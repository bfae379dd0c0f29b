package org.zalvotix.admin.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Where the choice is kept, in prefs "lc". */
const val VIEWER_CURSOR = "viewer_cursor"

/**
 * Card content choosing whether the viewer is shown the phone's pointer, so the remote follows it;
 * [default] is the choice until one is made.
 */
@Composable
fun RemoteFollowPicker(default: Boolean) {
    val prefs = LocalContext.current.getSharedPreferences("lc", Context.MODE_PRIVATE)
    var on by remember { mutableStateOf(prefs.getBoolean(VIEWER_CURSOR, default)) }
    LpToggle(on, "Show the phone's pointer", "The viewer sees where the phone is pointing") {
        on = it
        prefs.edit().putBoolean(VIEWER_CURSOR, it).apply()
    }
}
