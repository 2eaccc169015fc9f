/*
 * Lists the session protocols, each with a display label and an encrypted flag.
 */
package com.telvovel.ezcrt.core.session

enum class Protocol(val label: String, val encrypted: Boolean) {
    SSH("SSH", true),
    TELNET("Telnet", false),
    LOCAL("Local", true),
    SERIAL("Serial", true),
}
