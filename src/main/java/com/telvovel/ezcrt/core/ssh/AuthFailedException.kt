/*
 * A plain Exception subclass that carries only a message and nothing else.
 */
package com.telvovel.ezcrt.core.ssh

class AuthFailedException(msg: String) : Exception(msg)
