/*
 * Fits as a content-type callback, taking any item and giving all items one type.
 */
package com.garrivel.aiyiliang.ui.main

// 对任意条目恒返回 null。
object NullContentType : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Void? = null
}
