/*
 * Function object that forwards each password string it receives to NewPasswordModel.onNew.
 */
package com.velnerio.desktop.auth

class NewPasswordNewHandler(private val model: NewPasswordModel) : (String) -> Unit {
    override fun invoke(password: String) {
        model.onNew(password)
    }
}
