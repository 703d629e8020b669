/*
 * Maps an index to its item's key via the given function.
 */
package com.garrivel.aiyiliang.ui.profile

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
