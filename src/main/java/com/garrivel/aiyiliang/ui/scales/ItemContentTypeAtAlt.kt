/*
 * Maps an index to the content type of the matching ScaleMeta, and an index outside items throws.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

private class ItemContentTypeAtAlt(
    private val contentType: (ScaleMeta) -> Any?,
    private val items: List<ScaleMeta>,
) : Function1<Int, Any?> {
    override fun invoke(currentIndex: Int): Any? = contentType(items[currentIndex])
}
