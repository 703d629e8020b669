/*
 * Binds one LoginViewModel into a one-argument function value that hands each string to
 * setPassword.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming", "ktlint:standard:class-naming")
internal class SetPasswordRef(
    private val viewModel: LoginViewModel,
) : FunctionReferenceImpl(1, viewModel, LoginViewModel::class.java, "setPassword", "setPassword(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        viewModel.setPassword(value)
    }
}
