/*
 * Turns a per-group key function into a key lookup by index over items.
 */
package com.garrivel.aiyiliang.ui.daily

class DailyItemKey(
    private val key: Function1<DailyGroup, Any>,
    private val items: List<DailyGroup>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
