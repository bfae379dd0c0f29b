/*
 * The two screens the UI switches between: Home and Settings.
 */
package org.zalvotix.vnc

private enum class VScreen { Home, Settings }
