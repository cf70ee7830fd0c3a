package com.velnerio.desktop.sales

import androidx.compose.runtime.MutableState

import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.TableColumn

import kotlinx.coroutines.CoroutineScope

/**
 * 계약 엑셀 내보내기 동작. doContractsExport 로 위임.
 */
internal fun contractsExportAction(
    context: FeatureContext,
    scope: CoroutineScope,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    period: MutableState<ContractPeriod>,
): () -> Unit = { doContractsExport(context, scope, visible, export, columns, period) }
