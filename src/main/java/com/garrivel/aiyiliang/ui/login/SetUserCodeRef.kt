/*
 * Binds one LoginViewModel into a one-argument function value that hands each string to
 * setUserCode.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming", "ktlint:standard:class-naming")
internal class SetUserCodeRef(
    private val viewModel: LoginViewModel,
) : FunctionReferenceImpl(1, viewModel, LoginViewModel::class.java, "setUserCode", "setUserCode(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        viewModel.setUserCode(value)
    }
}
