package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.LoadState

/** Состояние вкладки «Логи». */
data class LogsState(
    val tab: LogTab = LogTab.CHANGES,
    val load: LoadState = LoadState.Loading,
    val filter: LogFilter = LogFilter(),
    // «Журнал изменений» — строки + курсор следующей страницы.
    val changes: List<AuditEntry> = emptyList(),
    val next: Long? = null,
    // «Доступ сотрудников».
    val access: List<AccessEntry> = emptyList(),
    val accessNext: Long? = null,
    // «Ошибки оплат».
    val errors: List<ErrorEntry> = emptyList(),
    // Занятость + подтверждение + баннер.
    val busy: Boolean = false,
    val confirm: AuditEntry? = null,
    val message: String? = null,
    val messageIsError: Boolean = false,
)
