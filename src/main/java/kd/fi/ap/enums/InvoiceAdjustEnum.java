package kd.fi.ap.enums;

/**
 * 校差方式
 */
public enum InvoiceAdjustEnum {
    // 只回滚上次校差
    ROLLBACK,
    // 回滚后重新校差
    ROLLBACKTHENADJUST
}
