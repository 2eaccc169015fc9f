package com.telvovel.ezcrt.core.ssh

import java.security.KeyPair

/** How the session authenticates. A null password is asked for through the prompter. */
sealed class SshAuth {
    class Password(val password: String?) : SshAuth()
    /**
     * Used as given, and the only kind of identity that agent forwarding will offer.
     */
    class Key(val keyPair: KeyPair) : SshAuth()
}
