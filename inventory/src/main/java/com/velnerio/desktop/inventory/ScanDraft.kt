package com.velnerio.desktop.inventory

import kotlinx.serialization.json.JsonObject

/** One editable row of the review table. */
data class ScanDraft(
    val id: String,
    val imageLabel: String,
    val photoId: String,
    val scanId: String,
    val date: String,
    val category: String,
    val amount: String,
    val items: String,
    val memo: String,
    val needsReview: Set<String>,
    val regions: JsonObject?,
    val rawAiJson: String,
)
