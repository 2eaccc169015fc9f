/*
 * Carries the refused HostKeyCheck; a Changed check gets the man-in-the-middle warning and every
 * other kind gets a generic message.
 */
package com.telvovel.ezcrt.core.ssh

class HostKeyRejectedException(val check: HostKeyCheck) : Exception(
    when (check) {
        is HostKeyCheck.Changed -> "HOST KEY CHANGED for ${check.hostPort} — connection blocked (possible man-in-the-middle)."
        else -> "Host key not accepted for ${check.hostPort}."
    }
)
