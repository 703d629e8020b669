package com.garrivel.aiyiliang.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to LoginViewModel.setCode. */
internal class SetCodeReference(receiver: Any?)
    : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "setCode", "setCode(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The string is passed straight to setCode, unchanged.
     */
    override fun invoke(value: String) { (receiver as LoginViewModel).setCode(value) }
}
