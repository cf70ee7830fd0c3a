/*
 * Another no-argument function object that likewise forwards each call to LoginModel.submit.
 */
package com.velnerio.desktop.auth

class LockSubmitAltAction(private val model: LoginModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
