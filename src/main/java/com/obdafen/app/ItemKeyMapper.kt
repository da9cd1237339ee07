/*
 * Turns a per-item key lambda into a lookup by index; an out-of-range index throws.
 */
package com.obdafen.app

class ItemKeyMapper(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
