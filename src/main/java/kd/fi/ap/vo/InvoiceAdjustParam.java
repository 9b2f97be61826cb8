/*
 * Carries an adjustment (校差) request: the adjustment kind, fixed when the object is constructed,
 * and an operation key that can be set afterwards.
 */
package kd.fi.ap.vo;

import kd.fi.ap.enums.InvoiceAdjustEnum;

/**
 * 校差参数
 */
public class InvoiceAdjustParam {

    private final InvoiceAdjustEnum invoiceAdjustEnum;

    private String operateKey;

    public InvoiceAdjustParam(InvoiceAdjustEnum invoiceAdjustEnum) {
        this.invoiceAdjustEnum = invoiceAdjustEnum;
    }

    public InvoiceAdjustEnum getInvoiceAdjustEnum() {
        return invoiceAdjustEnum;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
