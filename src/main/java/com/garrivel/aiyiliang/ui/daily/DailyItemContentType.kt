/*
 * Adapts a per-group content-type function into a lookup by index over the same list.
 */
package com.garrivel.aiyiliang.ui.daily

class DailyItemContentType(
    private val contentType: Function1<DailyGroup, Any?>,
    private val items: List<DailyGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
