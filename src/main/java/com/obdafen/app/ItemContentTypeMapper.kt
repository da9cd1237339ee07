/*
 * Turns a per-item content-type lambda into a lookup by index into items.
 */
package com.obdafen.app

class ItemContentTypeMapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
