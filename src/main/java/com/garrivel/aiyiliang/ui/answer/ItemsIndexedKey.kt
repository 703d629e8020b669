package com.garrivel.aiyiliang.ui.answer

class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Turns an (index, item) key into an index-only one; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
