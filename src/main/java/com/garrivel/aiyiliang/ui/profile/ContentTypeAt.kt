/*
 * Maps a list index to its item's content type via the given function.
 */
package com.garrivel.aiyiliang.ui.profile

internal class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
