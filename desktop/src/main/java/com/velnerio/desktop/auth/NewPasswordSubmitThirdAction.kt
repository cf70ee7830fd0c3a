/*
 * A third no-argument function object that likewise calls NewPasswordModel.submit when invoked.
 */
package com.velnerio.desktop.auth

class NewPasswordSubmitThirdAction(private val model: NewPasswordModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
