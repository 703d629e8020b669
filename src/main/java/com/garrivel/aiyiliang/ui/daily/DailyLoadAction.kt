/*
 * No-argument function object that calls the view model's load each time it is invoked.
 */
package com.garrivel.aiyiliang.ui.daily

class DailyLoadAction(private val receiver: DailyViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.load()
    }
}
