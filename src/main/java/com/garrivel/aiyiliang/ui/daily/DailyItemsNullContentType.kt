/*
 * Content-type function that yields null for every group.
 */
package com.garrivel.aiyiliang.ui.daily

object DailyItemsNullContentType : Function1<DailyGroup, Nothing?> {
    override fun invoke(item: DailyGroup): Nothing? = null
}
