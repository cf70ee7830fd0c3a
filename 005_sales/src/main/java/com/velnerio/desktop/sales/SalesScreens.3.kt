package com.velnerio.desktop.sales

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.feature.FeatureContext

/**
 * Holds no state; the pdfBusy flag and all action callbacks come from the caller.
 */
@Composable
internal fun ContractDetail(contract: DeskContract, context: FeatureContext, wide: Boolean, onWide: () -> Unit, onPdf: () -> Unit, onPrint: () -> Unit, pdfBusy: Boolean, modifier: Modifier) {
    FlexCard(modifier, 16) {
        // The body lays out inside this card.
        ContractDetailContent(contract, context, pdfBusy, onPdf, onPrint, wide, onWide)
    }
}
