/*
 * No-argument function object that calls NewPasswordModel.submit each time it runs.
 */
package com.velnerio.desktop.auth

class NewPasswordSubmitAction(private val model: NewPasswordModel) : () -> Unit {
    override fun invoke() {
        model.submit()
    }
}
