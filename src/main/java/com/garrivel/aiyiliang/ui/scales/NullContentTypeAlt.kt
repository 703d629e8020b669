package com.garrivel.aiyiliang.ui.scales

import com.garrivel.aiyiliang.data.scale.ScaleMeta

/**
 * Same as NullContentType: null for every item, whatever its contents.
 */
private object NullContentTypeAlt : Function1<ScaleMeta, Any?> {
    override fun invoke(item: ScaleMeta): Any? = null
}
