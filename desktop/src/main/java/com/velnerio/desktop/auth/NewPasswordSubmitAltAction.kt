/*
 * Another no-argument function object that also forwards every call to NewPasswordModel.submit.
 */
package com.velnerio.desktop.auth

class NewPasswordSubmitAltAction(private val model: NewPasswordModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
