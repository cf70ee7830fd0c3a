package com.velnerio.desktop.sales

import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.TableColumn

import kotlinx.coroutines.CoroutineScope

/**
 * 회원 엑셀 내보내기 동작. doMembersExport 로 위임.
 */
internal fun membersExportAction(
    context: FeatureContext,
    scope: CoroutineScope,
    export: ExcelExportState,
    visible: List<DeskMember>,
    columns: List<TableColumn<DeskMember>>,
): () -> Unit = { doMembersExport(context, scope, export, visible, columns) }
