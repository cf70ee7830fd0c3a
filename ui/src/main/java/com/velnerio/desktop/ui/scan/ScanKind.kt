package com.velnerio.desktop.ui.scan

/** The two desktop photo scans, which differ in endpoint path, purpose tag
 *  and date key.
 *
 *  - [INVENTORY]: `/ai/inventory-scan`, dated by `scanDate`.
 *  - [CONTRACT]: `/ai/contract-scan`, dated by `today`. */
enum class ScanKind(val path: String, val purpose: String, val dateKey: String) {
    /**
     * The date key names the field that carries the scan's date for each kind.
     */
    INVENTORY("/ai/inventory-scan", "inventory_scan", "scanDate"),

    CONTRACT("/ai/contract-scan", "contract_scan", "today");
}
