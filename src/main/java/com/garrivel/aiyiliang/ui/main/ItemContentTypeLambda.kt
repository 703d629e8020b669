/*
 * Maps a list index to its item's content type; an index outside items throws.
 */
package com.garrivel.aiyiliang.ui.main

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
