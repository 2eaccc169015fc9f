package com.telvovel.ezcrt.core.ssh

/** The runtime state of one forward: what we asked for, the port it actually bound,
 *  and an error if it failed to start. */
data class ActiveForward(val rule: ForwardRule, val boundPort: Int?, val error: String?) {
    val ok get() = error == null
    fun status(): String {
        val where = "${rule.type.label} ${rule.describe()}"
        return if (ok) {
            val extra = if (boundPort != null && boundPort != rule.bindPort) " (port $boundPort)" else ""
            "$where$extra"
        } else "${rule.type.label} ${rule.encode()}: $error"
    }
}
