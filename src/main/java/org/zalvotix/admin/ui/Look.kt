/*
 * The shared look: colour palettes, the current one, the backdrop choice and motion settings. All
 * of it is Compose state, so a change redraws every screen that reads it.
 */
package org.zalvotix.admin.ui

import android.animation.ValueAnimator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** A named set of colours. */
data class Palette(
    val id: String, val name: String,
    val bg: Color, val card: Color, val ink: Color, val muted: Color,
    val accent: Color, val green: Color, val red: Color,
) {
    companion object {
        val presets = listOf(
            Palette("night-glass", "Night glass", Color(0xFF0B1020), Color(0xFF161D33), Color(0xFFE8ECF8),
                Color(0xFF8D96B3), Color(0xFF7C9CFF), Color(0xFF3CCB7F), Color(0xFFFF6B6B)),
            Palette("ocean", "Ocean", Color(0xFF06202B), Color(0xFF0D3342), Color(0xFFE3F4F8),
                Color(0xFF86A9B3), Color(0xFF35C4E0), Color(0xFF47D18C), Color(0xFFFF7A6B)),
            Palette("daylight", "Daylight", Color(0xFFF4F5F9), Color(0xFFFFFFFF), Color(0xFF1A1D26),
                Color(0xFF5E6475), Color(0xFF3557D6), Color(0xFF1E8A4C), Color(0xFFC62828)),
        )
    }
}

/** The palette in use. */
object Look {
    var palette by mutableStateOf(Palette.presets.first())
        private set
    /** Whether screens fade to the next palette instead of switching at once. */
    var animate by mutableStateOf(false)
        private set

    /** Switches to preset [id] (unknown ids change nothing), with [accent] over its own accent when given. */
    fun apply(id: String, accent: Color?, animate: Boolean) {
        val p = Palette.presets.find { it.id == id } ?: return
        this.animate = animate
        palette = if (accent == null) p else p.copy(accent = accent)
    }
}

/** The current palette's colours. */
object Lp {
    val bg get() = Look.palette.bg
    val card get() = Look.palette.card
    val ink get() = Look.palette.ink
    val muted get() = Look.palette.muted
    val accent get() = Look.palette.accent
    val green get() = Look.palette.green
    val red get() = Look.palette.red
}

/** Whether an app screen is on show; polls that only matter on screen follow it. */
object AppVisibility {
    var visible by mutableStateOf(false)
}

enum class RingKind { PORTAL }

/** What NebulaBackground draws: mode is "none", "still" or "animated". */
object Backdrop {
    var mode by mutableStateOf("none")
    var kind by mutableStateOf(RingKind.PORTAL)
}

internal object Motion {
    var animatorScale by mutableFloatStateOf(1f)
    var reduced by mutableStateOf(false)
    /** Backgrounds move only when the system lets animations run and the user hasn't asked for less. */
    val moving get() = !reduced && animatorScale > 0f
}

/** Android's animator duration scale; 0 turns moving backgrounds off. */
fun setAndroidAnimatorScale(scale: Float) { Motion.animatorScale = scale }

fun setReducedMotion(reduced: Boolean) { Motion.reduced = reduced }

/** True when the system has switched animations off. */
fun systemReducedMotion(): Boolean = !ValueAnimator.areAnimatorsEnabled()
