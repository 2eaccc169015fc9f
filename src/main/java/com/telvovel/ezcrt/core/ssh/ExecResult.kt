/*
 * Bundles two captured output strings with an exit status that may be null.
 */
package com.telvovel.ezcrt.core.ssh

data class ExecResult(val stdout: String, val stderr: String, val exitStatus: Int?)
