/*
 * No-argument function object that calls LoginModel.submit whenever it is invoked.
 */
package com.velnerio.desktop.auth

class LockSubmitAction(private val model: LoginModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
