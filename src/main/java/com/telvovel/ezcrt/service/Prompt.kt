package com.telvovel.ezcrt.service

import com.telvovel.ezcrt.core.ssh.HostKeyCheck
import com.telvovel.ezcrt.core.ssh.HostKeyDecision

import java.util.concurrent.CompletableFuture

/** Something we need the user to answer (from any session task). */
sealed class Prompt {
    abstract val tabTitle: String

    /**
     * The session's I/O thread blocks on answer until the UI completes it. Completing a Password
     * prompt with null means no password was given.
     */
    data class HostKey(
        override val tabTitle: String,
        val check: HostKeyCheck,
        val answer: CompletableFuture<HostKeyDecision>,
    ) : Prompt()

    /** @param message  the server's prompt text */
    data class Password(
        override val tabTitle: String,
        val message: String,
        val canSave: Boolean,
        val answer: CompletableFuture<Pair<String, Boolean>?>,
    ) : Prompt()
}
