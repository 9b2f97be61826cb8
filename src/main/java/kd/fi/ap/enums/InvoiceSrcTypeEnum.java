/*
 * Lists the source types an invoice row on an AP bill can carry; each constant holds the code
 * stored in the row's i_srctype field.
 */
package kd.fi.ap.enums;

/**
 * 发票分录来源类型（i_srctype）
 */
public enum InvoiceSrcTypeEnum {
    // 协同发票
    COORDINATEINVOICE("coordinateinvoice"),
    // 票收集
    INVOICECOLLECT("invoicecollect"),
    // 分配发票
    ASSIGNINVOICE("assigninvoice"),
    // 发票分配应付单
    ASSIGNFINAPBILL("assignfinapbill"),
    // 供应商协同
    SUPPLIERCOORDINATE("suppliercoordinate");

    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
