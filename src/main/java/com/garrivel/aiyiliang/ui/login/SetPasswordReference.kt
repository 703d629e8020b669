/*
 * Exposes a LoginViewModel's setPassword as a function taking one String, as arity 1 declares.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.setPassword. */
internal class SetPasswordReference(receiver: Any?)
    : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "setPassword", "setPassword(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * Throws ClassCastException if the receiver is not a LoginViewModel.
     */
    override fun invoke(value: String) { (receiver as LoginViewModel).setPassword(value) }
}
