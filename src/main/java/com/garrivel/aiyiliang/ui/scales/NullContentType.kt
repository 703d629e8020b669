/*
 * Gives every ScaleMeta the same null content type, whatever its contents.
 */
package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

internal object NullContentType : (ScaleMeta) -> Any? {
    override fun invoke(item: ScaleMeta): Any? = null
}
