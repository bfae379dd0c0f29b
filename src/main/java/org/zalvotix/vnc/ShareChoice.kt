package org.zalvotix.vnc

/** What to do with the share after a network change. */
sealed interface ShareChoice {
    /** Leave the share as it is. */
    data object Keep : ShareChoice
    /** Nothing matches the setting any more: stop sharing. */
    data object Stop : ShareChoice
    /** Bind to [net] instead. */
    data class Bind(val net: ShareNet) : ShareChoice
}
