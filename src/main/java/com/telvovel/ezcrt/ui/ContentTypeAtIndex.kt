/*
 * Turns a per-entry content-type function into a lookup by list index; indexes outside the list
 * throw.
 */
package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.data.KeyEntry

class ContentTypeAtIndex(
    private val contentType: (KeyEntry) -> Any?,
    private val items: List<KeyEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
