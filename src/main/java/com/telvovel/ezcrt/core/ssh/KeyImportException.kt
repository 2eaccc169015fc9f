/*
 * Thrown by KeyTool.import with a user-facing message and optional cause.
 */
package com.telvovel.ezcrt.core.ssh

class KeyImportException(msg: String, cause: Throwable? = null) : Exception(msg, cause)
