/*
 * A no-argument callback that hands its stored key entry to onCopyPublic.
 */
package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.data.KeyEntry

private class CopyPublicAction(private val onCopyPublic: (KeyEntry) -> Unit, private val k: KeyEntry) : () -> Unit { override fun invoke() = onCopyPublic(k) }
