package com.garrivel.aiyiliang.ui.main

// 按下标取出 items 中的条目，再交给 key 回调。
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * it must be a valid index into items, or items[it] throws IndexOutOfBoundsException.
     */
    override operator fun invoke(it: Int): Any = key(items[it])
}
