package com.telvovel.ezcrt.core.ssh

/** UI hooks the SSH layer uses for interactive decisions. Implemented by the app. */
interface SshPrompter {
    /**
     * Called only for keys the host key policy cannot decide on by itself.
     */
    fun hostKey(check: HostKeyCheck): HostKeyDecision

    /** Ask the user for an answer to [prompt]; null if cancelled. */
    fun password(prompt: String): String?
}
