/*
 * Function object that passes each confirmation password unchanged to NewPasswordModel.onConfirm.
 */
package com.velnerio.desktop.auth

class NewPasswordConfirmHandler(private val model: NewPasswordModel) : (String) -> Unit {
    override fun invoke(password: String) {
        model.onConfirm(password)
    }
}
