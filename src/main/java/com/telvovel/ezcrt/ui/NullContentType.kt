/*
 * A content-type function that returns null for every item.
 */
package com.telvovel.ezcrt.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
