package com.garrivel.aiyiliang.ui.answer

class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Turns an (index, item) key into an index-only one; p outside items throws.
     */
    override fun invoke(p: Int): Any = key(p, items[p])
}
