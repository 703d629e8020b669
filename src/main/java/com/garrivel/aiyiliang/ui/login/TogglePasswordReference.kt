/*
 * Binds a LoginViewModel's togglePassword as a no-argument function value.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.togglePassword. */
internal class TogglePasswordReference(receiver: Any?)
    : FunctionReferenceImpl(0, receiver, LoginViewModel::class.java, "togglePassword", "togglePassword()V", 0), Function0<Any?> {
    /**
     * The cast happens at call time, not at construction, because the receiver is stored untyped.
     */
    override fun invoke() { (receiver as LoginViewModel).togglePassword() }
}
