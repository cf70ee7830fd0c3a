/*
 * A third no-argument function object, whose invocation simply calls LoginModel.submit.
 */
package com.velnerio.desktop.auth

class LockSubmitThirdAction(private val model: LoginModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
