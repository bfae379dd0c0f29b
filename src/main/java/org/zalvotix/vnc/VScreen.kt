/*
 * The two screens the UI switches between: Home and Settings.
 */
package org.zalvotix.vnc

internal enum class VScreen { Home, Settings }

/** The name the app's rail knows the screens by. */
internal typealias Scr = VScreen
