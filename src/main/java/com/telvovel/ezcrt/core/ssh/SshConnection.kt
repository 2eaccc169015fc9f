package com.telvovel.ezcrt.core.ssh

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.PublicKey
import java.time.Duration
import java.util.EnumSet
import org.apache.sshd.agent.local.LocalAgentFactory
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.channel.ChannelShell
import org.apache.sshd.client.channel.ClientChannelEvent
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.keyprovider.KeyIdentityProvider
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.core.CoreModuleProperties
import org.apache.sshd.server.forward.AcceptAllForwardingFilter

/**
 * One live SSH connection. All network calls block — run off the
 * main thread.
 */
class SshConnection(
    val target: SshTarget,
    hostKeys: HostKeyStore,
    private val prompter: SshPrompter,
) : Closeable {

    /** Host key policy; keys it cannot decide on are passed to the prompter. */
    val policy = HostKeyPolicy(hostKeys) { prompter.hostKey(it) }

    private val client: SshClient = SshClient.setUpDefaultClient()
    lateinit var session: ClientSession
        private set

    /**
     * Written by the key verifier on an SSHD I/O thread and read by connect() on the caller's
     * thread.
     */
    @Volatile
    private var rejected: HostKeyCheck? = null
    val forwards = mutableListOf<ActiveForward>()

    /** Open and authenticate. Throws on failure (caller decides what to tell the user). */
    fun connect() {
        // Manual configuration only: never read ~/.ssh/config or default key files.
        client.hostConfigEntryResolver = HostConfigEntryResolver.EMPTY
        // Together with the empty resolver above, only the identity from target.auth is ever
        // offered.
        client.keyIdentityProvider = KeyIdentityProvider.EMPTY_KEYS_PROVIDER

        client.serverKeyVerifier = ServerKeyVerifier { _, _, key: PublicKey ->
            val ok = policy.verify(target.host, target.port, key)
            // A refused key surfaces as a generic connect or auth failure, so the policy's reason
            // is kept here.
            if (!ok) rejected = policy.lastCheck // remember why, for the error thrown after connect
            ok
        }

        // Accept all forwarding requests; which forwards run is decided by the target config.
        client.forwardingFilter = AcceptAllForwardingFilter.INSTANCE

        // A keepAliveSeconds of zero or less leaves heartbeats off.
        if (target.keepAliveSeconds > 0) {
            CoreModuleProperties.HEARTBEAT_INTERVAL.set(client, Duration.ofSeconds(target.keepAliveSeconds))
            CoreModuleProperties.HEARTBEAT_REQUEST.set(client, "keepalive@openssh.com")
        }

        // The agent holds only the target's own key pair; password auth has nothing to forward.
        if (target.agentForwarding && target.auth is SshAuth.Key) {
            val agent = LocalAgentFactory()
            agent.agent.addIdentity(target.auth.keyPair, "ezcrt")
            client.agentFactory = agent
        }

        client.start()

        try {
            session = client.connect(target.user, InetSocketAddress(target.host, target.port))
                .verify(target.timeoutMs).session
        } catch (e: Exception) {
            // A host key rejection takes precedence, rethrown as HostKeyRejectedException with the
            // original as its cause.
            throwIfRejected(e)
            throw e
        }

        // Capture any password up front so it can answer both plain password
        // auth and keyboard-interactive prompts.
        val password = when (val auth = target.auth) {
            is SshAuth.Password -> {
                // A stored password wins; otherwise the user is asked, and a null answer cancels
                // the login.
                val pw = auth.password ?: prompter.password(
                    "Password for ${target.user}@${target.host}",
                ) ?: throw AuthFailedException("Cancelled")
                session.addPasswordIdentity(pw)
                pw
            }
            is SshAuth.Key -> { session.addPublicKeyIdentity(auth.keyPair); null }
        }
        // Prompts mentioning "password" get the captured password. Any other prompt goes to the
        // user, and a cancel is sent as an empty answer.
        session.setUserInteraction(object : UserInteraction {
            override fun interactive(
                session: ClientSession?, name: String?, instruction: String?, lang: String?,
                prompt: Array<String>?, echo: BooleanArray?,
            ): Array<String>? = prompt?.map { p ->
                when {
                    password != null && p.contains("password", ignoreCase = true) -> password
                    else -> prompter.password(p) ?: ""
                }
            }?.toTypedArray()
            // Null offers no new password when the server demands a change.
            override fun getUpdatedPassword(session: ClientSession?, prompt: String?, lang: String?): String? = null
        })
        try {
            session.auth().verify(target.timeoutMs)
        } catch (e: Exception) {
            // A failed login is an expected outcome — surface it as a readable error.
            if (!session.isAuthenticated) {
                throwIfRejected(e) // a changed host key reports here too; let it win
                throw AuthFailedException(
                    "Login failed for ${target.user}@${target.host}: ${e.message ?: "server refused"}",
                )
            }
            // Authenticated despite the exception: connect() returns here without starting
            // target.forwards.
            return
        }

        // Bring up the configured forwarding rules.
        for (rule in target.forwards) {
            // One failing rule never aborts the rest; startForward records the error instead of
            // throwing.
            forwards += startForward(rule)
        }
    }

    private fun throwIfRejected(e: Exception) {
        rejected?.let { check -> throw HostKeyRejectedException(check).also { it.initCause(e) } }
    }

    /**
     * Never throws. A failure gives a null port and the exception message, or its class name when
     * the message is null.
     */
    fun startForward(rule: ForwardRule): ActiveForward = try {
        val bound = when (rule.type) {
            ForwardRule.Type.LOCAL -> session.startLocalPortForwarding(
                SshdSocketAddress(rule.bindHost, rule.bindPort),
                SshdSocketAddress(rule.destHost, rule.destPort),
            )
            ForwardRule.Type.REMOTE -> session.startRemotePortForwarding(
                SshdSocketAddress(rule.bindHost, rule.bindPort),
                SshdSocketAddress(rule.destHost, rule.destPort),
            )
            ForwardRule.Type.DYNAMIC -> session.startDynamicPortForwarding(
                SshdSocketAddress(rule.bindHost, rule.bindPort),
            )
        }
        // The port actually bound, which can differ from rule.bindPort, for example when that was
        // 0.
        ActiveForward(rule, bound?.port, null)
    } catch (e: Exception) {
        ActiveForward(rule, null, e.message ?: e.javaClass.simpleName)
    }

    /** Open an interactive shell bound to the terminal. */
    fun openShell(cols: Int, rows: Int): ChannelShell {
        val shell = session.createShellChannel()
        shell.ptyType = "xterm-256color"
        shell.ptyColumns = cols
        shell.ptyLines = rows
        shell.setEnv("LANG", "en_US.UTF-8")
        // Same condition as installing the agent in connect(), so forwarding is only requested
        // when an agent exists.
        shell.isAgentForwarding = target.agentForwarding && target.auth is SshAuth.Key
        // The terminal shows one combined stream.
        shell.isRedirectErrorStream = true
        shell.open().verify(target.timeoutMs)
        return shell
    }

    /**
     * Run a single (possibly long) command and capture stdout+stderr.
     * [timeoutMs] overrides the short connect timeout for slow operations.
     */
    fun exec(command: String, timeoutMs: Long = target.timeoutMs): ExecResult {
        val channel = session.createExecChannel(command)
        channel.use { ch ->
            val out = ByteArrayOutputStream()
            val err = ByteArrayOutputStream()
            // Separate buffers, so ExecResult keeps stdout and stderr apart.
            ch.setOut(out)
            ch.setErr(err)
            ch.open().verify(timeoutMs)
            // If timeoutMs passes before CLOSED, no exception follows: output may be partial and
            // exitStatus may still be null.
            ch.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeoutMs)
            return ExecResult(
                stdout = out.toString(Charsets.UTF_8),
                stderr = err.toString(Charsets.UTF_8),
                exitStatus = ch.exitStatus,
            )
        }
    }

    /**
     * False rather than throwing when connect() never assigned session.
     */
    val isOpen: Boolean get() = ::session.isInitialized && session.isOpen

    override fun close() {
        // Each step is wrapped separately, so a failing session close still stops the client.
        runCatching { if (::session.isInitialized) session.close(true) }
        runCatching { client.stop() }
    }
}
