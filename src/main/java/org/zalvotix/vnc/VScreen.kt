/*
 * The two screens the UI switches between: Home and Settings.
 */
package org.zalvotix.vnc

internal enum class VScreen { Home, Settings }
