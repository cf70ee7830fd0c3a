/*
 * Function object that hands each password string it receives to NewPasswordModel.onCurrent.
 */
package com.velnerio.desktop.auth

class NewPasswordCurrentHandler(private val model: NewPasswordModel) : (String) -> Unit {
    override fun invoke(password: String) {
        model.onCurrent(password)
    }
}
