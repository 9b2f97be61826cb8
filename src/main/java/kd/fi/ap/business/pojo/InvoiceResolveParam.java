/*
 * Input to genInvoice, which loads the org by orgId once and writes bizType onto every invoice;
 * setters return this for chaining.
 */
package kd.fi.ap.business.pojo;

/**
 * 发票解析参数：生成发票的组织和业务类型
 */
public class InvoiceResolveParam {

    private Long orgId;

    private String bizType;

    public Long getOrgId() {
        return orgId;
    }

    public InvoiceResolveParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public String getBizType() {
        return bizType;
    }

    public InvoiceResolveParam setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }
}
