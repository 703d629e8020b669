/*
 * Binds one LoginViewModel into a one-argument function value that hands each string to setCode.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming", "ktlint:standard:class-naming")
internal class SetCodeRef(
    private val viewModel: LoginViewModel,
) : FunctionReferenceImpl(1, viewModel, LoginViewModel::class.java, "setCode", "setCode(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        viewModel.setCode(value)
    }
}
