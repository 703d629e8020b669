/*
 * Exposes setUserCode on a bound LoginViewModel as a Function1 of String.
 */
package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.setUserCode. */
internal class SetUserCodeReference(receiver: Any?)
    : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "setUserCode", "setUserCode(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * Forwards the string as it is, and nothing is returned besides Unit.
     */
    override fun invoke(value: String) { (receiver as LoginViewModel).setUserCode(value) }
}
