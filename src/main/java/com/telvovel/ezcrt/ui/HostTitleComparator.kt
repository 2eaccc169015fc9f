/*
 * Orders host entries by title, ignoring letter case, as a Comparator.
 */
package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.data.HostEntry

/** Sort hosts by title (case-insensitive). */
class HostTitleComparator : Comparator<HostEntry> {
    /**
     * Both titles are lowercased first, so "Web" and "web" compare equal, returning 0.
     */
    override fun compare(a: HostEntry, b: HostEntry): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
