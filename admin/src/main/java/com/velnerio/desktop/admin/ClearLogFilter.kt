package com.velnerio.desktop.admin

/** Tüm süzgeçleri sıfırla. */
internal suspend fun clearLogFilter(model: LogsModel) {
    // A fresh default LogFilter replaces every field at once, not one by one.
    model.setFilter(LogFilter())
}
