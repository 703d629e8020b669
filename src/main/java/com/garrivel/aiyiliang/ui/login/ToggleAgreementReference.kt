/*
 * Binds toggleAgreement on a LoginViewModel as a no-argument function value.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.toggleAgreement. */
internal class ToggleAgreementReference(receiver: Any?)
    : FunctionReferenceImpl(0, receiver, LoginViewModel::class.java, "toggleAgreement", "toggleAgreement()V", 0), Function0<Any?> {
    /**
     * Casts the receiver on every call, so a wrong type fails only when invoked.
     */
    override fun invoke() { (receiver as LoginViewModel).toggleAgreement() }
}
