/*
 * Exposes a LoginViewModel's sendCode as a plain no-argument function value.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.sendCode. */
internal class SendCodeReference(receiver: Any?)
    : FunctionReferenceImpl(0, receiver, LoginViewModel::class.java, "sendCode", "sendCode()V", 0), Function0<Any?> {
    /**
     * The receiver must be a LoginViewModel, or the cast throws.
     */
    override fun invoke() { (receiver as LoginViewModel).sendCode() }
}
