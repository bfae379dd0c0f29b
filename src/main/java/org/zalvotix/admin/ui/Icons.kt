package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Warning

/** The icons the shared screens use, by what they mean. */
object LpIcons {
    val alert = Icons.Filled.Warning
    val appearance = Icons.Filled.Palette
    val battery = Icons.Filled.BatteryFull
    val check = Icons.Filled.Check
    val chevronD = Icons.Filled.ExpandMore
    val chevronDown = Icons.Filled.ArrowDropDown
    val chevronR = Icons.Filled.ChevronRight
    val chevronU = Icons.Filled.ExpandLess
    val clock = Icons.Filled.Schedule
    val dice = Icons.Filled.Casino
    val gauge = Icons.Filled.Speed
    val gear = Icons.Filled.Settings
    val hash = Icons.Filled.Tag
    val key = Icons.Filled.Key
    val link = Icons.Filled.Link
    val shield = Icons.Filled.Shield
    val update = Icons.Filled.Update
    val x = Icons.Filled.Close
}
