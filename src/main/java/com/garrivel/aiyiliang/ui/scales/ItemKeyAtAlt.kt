/*
 * Maps an index to the key of its ScaleMeta, and here the key function may return null.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

private class ItemKeyAtAlt(
    private val key: (ScaleMeta) -> Any?,
    private val items: List<ScaleMeta>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
