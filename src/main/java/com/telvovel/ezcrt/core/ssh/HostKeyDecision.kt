/*
 * Answer to a host-key prompt: trust and store, trust once, or refuse.
 */
package com.telvovel.ezcrt.core.ssh

enum class HostKeyDecision { ACCEPT_AND_SAVE, ACCEPT_ONCE, REJECT }
