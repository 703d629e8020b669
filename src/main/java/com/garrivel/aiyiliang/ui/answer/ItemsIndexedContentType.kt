/*
 * A content-type lookup for indexed items that returns null for every index.
 */
package com.garrivel.aiyiliang.ui.answer

class ItemsIndexedContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = null
}
