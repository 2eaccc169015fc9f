package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.data.KeyEntry

/* Maps a list index to the key of the item at that index. */
class KeyAtIndex(
    private val key: (KeyEntry) -> Any,
    private val items: List<KeyEntry>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
