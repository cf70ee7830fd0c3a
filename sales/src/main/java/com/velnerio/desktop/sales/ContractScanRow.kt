package com.velnerio.desktop.sales

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.ContractDraft

/** Одна распознанная строка таблицы: id, draft, «нужно проверить». */
data class ContractScanRow(
    val id: String,
    val imageLabel: String,
    val photoId: String,
    val draft: ContractDraft,
    val needsCheck: Set<ContractField>,
    val hints: Map<ContractField, String>,
    /** Картинка распознана как договор аренды (ИИ). */
    val looksLikeContract: Boolean,
    /** Сырой JSON-ответ ИИ об этой строке. */
    val rawAiJson: String,
)
