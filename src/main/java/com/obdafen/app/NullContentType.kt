/*
 * A content-type function that ignores its item and always returns null.
 */
package com.obdafen.app

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
