/*
 * One mutable slot for every screen, which reads null until assigned.
 */
package com.garrivel.aiyiliang.ui.answer

/** 进程内持有结果负载，用于页面间传递。 */
internal object ResultHolder {
    var value: ResultPayload? = null
}
