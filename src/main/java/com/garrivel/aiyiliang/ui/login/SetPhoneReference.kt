/*
 * Turns a LoginViewModel's setPhone into a function value taking one String.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.setPhone. */
internal class SetPhoneReference(receiver: Any?)
    : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "setPhone", "setPhone(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The text goes to setPhone unchanged, and a receiver of another type fails the cast.
     */
    override fun invoke(value: String) { (receiver as LoginViewModel).setPhone(value) }
}
