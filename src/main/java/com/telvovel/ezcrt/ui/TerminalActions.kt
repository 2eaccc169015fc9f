package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.service.Tab

/**
 * The tab/action surface TerminalScreen drives.
 */
interface TerminalActions {
    /**
     * Ids here are Tab.id, which is the session's id.
     */
    fun close(id: String)
    fun reconnect(tab: Tab)
    /** Show [id] in the second split pane. */
    fun setSecond(id: String)
    /** Drive [id] as the active (focused) tab. */
    fun select(id: String)
    /** Send a Break to [tab]. */
    fun sendBreak(tab: Tab)
    /** Copy [text] to the system clipboard. */
    fun copy(text: String)
    /** The clipboard's text for paste, or null when the clipboard is empty/unreadable. */
    fun pasteText(): String?
    /** Go back to the home screen. */
    fun home()
    /** Report a terminal font-size change. */
    fun fontChanged(sp: Float)
}
