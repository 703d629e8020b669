/*
 * Maps a list index to the content type of the ScaleMeta at that index.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal class ItemContentTypeAt(
    private val contentType: (ScaleMeta) -> Any?,
    private val items: List<ScaleMeta>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
