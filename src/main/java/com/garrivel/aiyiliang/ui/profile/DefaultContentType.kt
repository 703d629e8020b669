package com.garrivel.aiyiliang.ui.profile

// Every item gets the same (null) content type.
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
