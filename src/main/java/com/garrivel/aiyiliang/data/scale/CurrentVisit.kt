package com.garrivel.aiyiliang.data.scale

/** 当前量表场次上下文，模块级单例。 */
object CurrentVisit {
    /** 当前进行中的量表场次；无则 null。 */
    var value: VisitContext? = null
}
