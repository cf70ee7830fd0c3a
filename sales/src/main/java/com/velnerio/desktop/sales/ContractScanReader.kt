package com.velnerio.desktop.sales

import java.io.File

/** 계약서 스캔 파일 읽기. model.read 로 위임. */
internal suspend fun readContractScan(scanModel: ContractScanModel, files: List<File>) {
    // Only forwards the list to the model, so an empty list gets whatever the model does with it.
    scanModel.read(files)
}
