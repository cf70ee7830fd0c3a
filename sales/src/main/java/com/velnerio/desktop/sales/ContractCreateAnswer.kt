/*
 * Serializable wrapper that holds exactly one DeskContract under the key contract.
 */
package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

@Serializable data class ContractCreateAnswer(val contract: DeskContract)
