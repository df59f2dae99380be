package com.zendaza.argo.Others;

/**
 * Keys of the values that DataCash holds for the whole process.
 */
public enum DataCashKeys {
    CASH_KEY_REPORT_USER_LIST,
    CASH_KEY_TOKEN_COST,
    CASH_KEY_USER_STATE_TYPE,
    CASH_KEY_TOKEN_PRICE
}
