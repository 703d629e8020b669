/*
 * Binds one LoginViewModel into a no-argument function value, and each call runs its
 * togglePassword.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming", "ktlint:standard:class-naming")
internal class TogglePasswordRef(
    private val viewModel: LoginViewModel,
) : FunctionReferenceImpl(0, viewModel, LoginViewModel::class.java, "togglePassword", "togglePassword()V", 0), () -> Any? {
    /**
     * Returns Unit, which satisfies the Any? result type.
     */
    override fun invoke() {
        viewModel.togglePassword()
    }
}
