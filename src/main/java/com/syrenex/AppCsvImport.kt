/*
 * Works out which password manager produced a CSV export by looking for column names that mark it.
 */
package com.syrenex

/* CSV header -> source app: which manager's export a header belongs to. */
enum class CsvApp { NORDPASS, PROTON_PASS, ROBOFORM }


const val FIREFOX_ACCOUNT_URL = "chrome://FirefoxAccounts"
/**
 * Matches whole, case-sensitive names and tests the rules in order, so a header with both NordPass
 * and RoboForm columns maps to NORDPASS.
 */
fun csvAppOf(header: List<String>): CsvApp? = when {
    "cardholdername" in header && "additional_urls" in header -> CsvApp.NORDPASS
    "vault" in header && "createtime" in header && "modifytime" in header -> CsvApp.PROTON_PASS
    "rffieldsv2" in header || "rf_fields" in header || "matchurl" in header -> CsvApp.ROBOFORM
    else -> null
}
