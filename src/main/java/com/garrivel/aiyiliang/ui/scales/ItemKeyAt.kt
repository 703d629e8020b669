/*
 * Maps a list index to the non-null key of the ScaleMeta at that index.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal class ItemKeyAt(
    private val key: (ScaleMeta) -> Any,
    private val items: List<ScaleMeta>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
