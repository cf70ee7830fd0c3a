/*
 * Function object that passes each password string it receives unchanged to LoginModel.onPassword.
 */
package com.velnerio.desktop.auth

class LockPasswordHandler(private val model: LoginModel) : (String) -> Unit {
    override fun invoke(password: String) {
        model.onPassword(password)
    }
}
